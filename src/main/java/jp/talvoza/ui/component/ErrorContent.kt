/*
 * Shows an error screen: a red "Error" heading in the theme's error colour above the given
 * message, both centred in the space available.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ErrorContent(
    message: String,
    modifier: Modifier = Modifier,
) {
    // The fill and the 16dp inset are chained after the caller's modifier, so the box always
    // expands to whatever space that modifier leaves it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "Error", color = MaterialTheme.colors.error, fontSize = 16.sp)
            Text(text = message, fontSize = 13.sp)
        }
    }
}
