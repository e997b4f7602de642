/*
 * Draws a circular-cornered chip that reads as the peer name followed by a lowercase state word.
 * The PeerBadge object supplies that word, and the composable chooses the background colour from
 * the same state. Both whens are exhaustive over UiPeerState, so a new constant fails compilation
 * until each mapping is extended.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object PeerBadge {
    fun label(state: UiPeerState): String = when (state) {
        UiPeerState.SYNCED -> "synced"
        UiPeerState.SYNCING -> "syncing"
        UiPeerState.STALE -> "stale"
    }
}

/** Peer badge: colour conveys state; display only. */
@Composable
fun PeerBadge(name: String, state: UiPeerState, modifier: Modifier = Modifier) {
    val colors = MaterialTheme.colors
    // Synced uses secondary, syncing uses primary and stale uses error, so state stays visible
    // even if the text is cropped.
    val bg = when (state) {
        UiPeerState.SYNCED -> colors.secondary
        UiPeerState.SYNCING -> colors.primary
        UiPeerState.STALE -> colors.error
    }
    Text(
        "$name ${PeerBadge.label(state)}",
        modifier = modifier
            .background(bg, CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = colors.onPrimary,
        fontSize = 11.sp,
    )
}
