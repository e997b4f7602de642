package jp.talvoza.ui.distribution

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.ui.runtime.DistributionRuntime
import jp.talvoza.ui.runtime.DistributionSnapshot
import jp.talvoza.ui.runtime.UiPackSync
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs the distribution screen. Reads live distribution state from the
 * runtime and lifts it to the presentation-only [DistributionOverview].
 */
class DistributionViewModel(private val runtime: DistributionRuntime) {

    /** Live distribution snapshot. */
    val state: StateFlow<DistributionSnapshot> = runtime.snapshot

    /**
     * Seeded from the current value so packs() has data before observe() starts.
     */
    private var cached: DistributionSnapshot = runtime.snapshot.value

    /** Peer overview for the Compose layer. */
    var overview: DistributionOverview by mutableStateOf(DistributionOverview(runtime.snapshot.value))
        private set

    /** Keep [overview] in sync with live snapshots. */
    suspend fun observe() {
        // Never returns normally, since a StateFlow never completes; cancel the collecting
        // coroutine to stop.
        runtime.snapshot.collect { snap ->
            cached = snap
            overview = DistributionOverview(snap)
        }
    }

    /**
     * Reads a plain field, not Compose state, so a change here triggers no recomposition.
     */
    fun packs(): List<UiPackSync> = cached.packs

    fun startDistribution() = runtime.startDistribution()
}
