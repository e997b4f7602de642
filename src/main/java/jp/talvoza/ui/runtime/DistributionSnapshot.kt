/*
 * Immutable view of distribution state, covering connection, peers, packs and transfer counters,
 * with helpers that summarize peer progress.
 */
package jp.talvoza.ui.runtime

import jp.talvoza.ui.component.UiWaterline

data class DistributionSnapshot(
    val selfPeerId: String = "",
    val signalingEndpoint: String = "",
    val connected: Boolean = false,
    val configDir: String = "",
    val engineReady: Boolean = false,
    val peers: List<UiPeerSync> = emptyList(),
    val packs: List<UiPackSync> = emptyList(),
    val lastEvent: String = "",
    val sentChunks: Long = 0L,
    val receivedPacks: Int = 0,
    val completedPeers: List<String> = emptyList(),
) {
    /**
     * Returns 0.0 for no peers, which avoids dividing by zero; for example, ratios 0.5 and 1.0
     * average to 0.75.
     */
    fun averageRatio(): Double = if (peers.isEmpty()) 0.0 else peers.sumOf { it.ratio } / peers.size

    /**
     * Relies on UiWaterline declaration order, so any level declared before USABLE counts as below
     * it.
     */
    fun belowUsable(): List<UiPeerSync> = peers.filter { it.level.ordinal < UiWaterline.USABLE.ordinal }
}
