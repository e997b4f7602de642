/*
 * Renders a small offline notice as a single Text with the theme's primary background and
 * onPrimary text colour. When offline is false it emits nothing at all, so callers can place it in
 * a layout unconditionally.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Banner shown only while [offline] is true; renders nothing otherwise. */
@Composable
fun OfflineStatusBanner(offline: Boolean, modifier: Modifier = Modifier) {
    // Returning before Text is called means no node is composed, so the banner takes no space
    // while online.
    if (!offline) return
    Text(
        "Offline — queued changes will sync via FSMP when a peer reconnects",
        modifier = modifier
            .background(MaterialTheme.colors.primary)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = MaterialTheme.colors.onPrimary,
        fontSize = 12.sp,
    )
}
