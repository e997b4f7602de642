/*
 * Shows every peer from a PeerWaterline list as one row in a plain column, as PeerSyncMap does
 * with badges.
 */
package jp.talvoza.ui.distribution

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.WaterlineBadge

/** One row per peer: name, waterline ratio as a progress bar, and the level badge. */
@Composable
fun WaterlineProgressBoard(peers: List<PeerWaterline>) {
    Column(modifier = Modifier.padding(vertical = 6.dp)) {
        Text("Waterline", fontSize = 14.sp)
        // The column is not lazy, so every peer row is composed at once.
        peers.forEach { peer ->
            Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(peer.peerName, modifier = Modifier.padding(end = 8.dp), fontSize = 12.sp)
                // Ratio is clamped to the 0..1 range the indicator expects.
                LinearProgressIndicator(
                    progress = peer.ratio.toFloat().coerceIn(0f, 1f),
                    modifier = Modifier.padding(end = 8.dp),
                )
                // The badge takes level, apart from ratio, so the bar and the badge are not tied
                // together. With the bar clamped, a ratio of 1.4 draws a full bar and -0.2 an
                // empty one.
                WaterlineBadge(peer.level)
            }
        }
    }
}
