/*
 * Turns each peer's waterline into a badge state and lays the badges out in one row that scrolls
 * sideways when they don't fit.
 */
package jp.talvoza.ui.distribution

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.PeerBadge
import jp.talvoza.ui.component.UiPeerState
import jp.talvoza.ui.component.UiWaterline

/** A row of peer badges showing each peer's sync state. */
@Composable
fun PeerSyncMap(peers: List<PeerWaterline>) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text("Peers", fontSize = 14.sp)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Badges keep the list's order, and the peer name is passed through unchanged.
            peers.forEach { PeerBadge(it.peerName, syncState(it)) }
        }
    }
}

/** Full is synced, nothing received yet is stale, anything in between is syncing. */
private fun syncState(peer: PeerWaterline): UiPeerState = when {
    // Level is checked before ratio, so a FULL peer is synced even if its ratio is 0. A ratio of
    // 0.0 or below, negatives included, is stale, and a ratio of 0.3 without FULL is syncing.
    peer.level == UiWaterline.FULL -> UiPeerState.SYNCED
    peer.ratio <= 0.0 -> UiPeerState.STALE
    else -> UiPeerState.SYNCING
}
