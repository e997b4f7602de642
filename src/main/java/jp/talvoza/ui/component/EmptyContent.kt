/*
 * Fills whatever space the caller's modifier leaves and centres one line of small text in it.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Placeholder for an empty list: the message centred, 16dp inside the space the modifier allows.
 */
@Composable
internal fun EmptyContent(
    message: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so its size limits apply before fillMaxSize, and the 16dp
    // padding is inside the filled area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = message, fontSize = 13.sp)
    }
}
