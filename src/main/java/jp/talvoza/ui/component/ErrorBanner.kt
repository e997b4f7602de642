/*
 * Shows a message as white 13sp text on the theme's error colour, with the caller's modifier
 * applied ahead of the background and padding.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ErrorBanner(
    message: String,
    modifier: Modifier = Modifier
) {
    // The background comes before the padding, so the error colour also fills the 12dp and 6dp
    // inset around the text.
    Text(
        text = message,
        modifier = modifier
            .background(MaterialTheme.colors.error)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 13.sp
    )
}
