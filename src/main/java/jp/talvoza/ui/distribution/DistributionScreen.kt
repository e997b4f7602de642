/*
 * Renders a distribution runtime's state as a column of text, a start button and progress views.
 * Runtime details come from the view model's state snapshot, which is collected so that each new
 * snapshot recomposes the screen. Pack and waterline data are read straight from the view model
 * during each composition.
 */
package jp.talvoza.ui.distribution

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.runtime.DistributionRuntime

/**
 * The distribution screen: runtime details, a start button, per-pack sync
 * progress and per-peer waterline progress.
 */
@Composable
fun DistributionScreen(
    runtime: DistributionRuntime,
    viewModel: DistributionViewModel = remember { DistributionViewModel(runtime) },
) {
    val snapshot by viewModel.state.collectAsState()

    // Keyed on runtime, so observe runs in a coroutine tied to this composition. It is cancelled
    // when the screen leaves the composition and restarted if a different runtime is passed.
    LaunchedEffect(runtime) {
        viewModel.observe()
    }

    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Text("Distribution", fontSize = 17.sp)
        Text("self: ${snapshot.selfPeerId}", fontSize = 12.sp)
        Text("signaling: ${snapshot.signalingEndpoint}", fontSize = 12.sp)
        Text("config: ${snapshot.configDir}", fontSize = 12.sp)
        Text(
            "engine ready: ${snapshot.engineReady}  chunks sent: ${snapshot.sentChunks}" +
                "  packs received: ${snapshot.receivedPacks}",
            fontSize = 12.sp,
        )
        Text("last: ${snapshot.lastEvent}", fontSize = 11.sp)
        Button(
            onClick = { viewModel.startDistribution() },
            modifier = Modifier.padding(vertical = 6.dp),
        ) {
            Text("Start distribution")
        }

        // The percentage is truncated, not rounded: an incoming ratio of 0.456 gives 45.6, which
        // shows as 45%.
        viewModel.packs().forEach { pack ->
            Text(
                "pack ${pack.packId}: ${pack.peerRatios.size} peers, incoming ${(pack.incomingRatio * 100).toInt()}%",
                fontSize = 12.sp,
            )
        }

        Text("avg waterline ratio: ${viewModel.overview.averageRatio()}", fontSize = 12.sp)
        // Both views get the same peer list from the overview.
        WaterlineProgressBoard(viewModel.overview.peers)
        PeerSyncMap(viewModel.overview.peers)

        // The line is shown only when at least one peer is below Usable, with names joined by ",
        // ".
        val below = viewModel.overview.belowUsable()
        if (below.isNotEmpty()) {
            Text(
                "awaiting Usable: ${below.joinToString { it.peerName }}",
                fontSize = 12.sp,
            )
        }

        Row(modifier = Modifier.padding(top = 8.dp)) {
            Text("peers: ${snapshot.peers.size}", fontSize = 11.sp)
        }
    }
}
