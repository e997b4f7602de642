/*
 * Copies the own peer id and each peer's waterline level and ratio from a distribution snapshot,
 * then derives the below-usable peers and the mean ratio.
 */
package jp.talvoza.ui.distribution

import jp.talvoza.ui.component.UiWaterline
import jp.talvoza.ui.runtime.DistributionSnapshot

/** At-a-glance view of the distribution screen. */
data class DistributionOverview(
    val selfPeerId: String,
    val peers: List<PeerWaterline>,
) {
    /**
     * Each snapshot peer's peerId is stored as peerName.
     */
    constructor(snapshot: DistributionSnapshot) : this(
        selfPeerId = snapshot.selfPeerId,
        peers = snapshot.peers.map { PeerWaterline(it.peerId, it.level, it.ratio) },
    )

    /** Peers below the "usable" line. */
    fun belowUsable(): List<PeerWaterline> = peers.filter { it.level.ordinal < UiWaterline.USABLE.ordinal }

    /**
     * With no peers this returns 0.0 instead of dividing by zero; ratios 0.2 and 0.6 give 0.4.
     */
    fun averageRatio(): Double = if (peers.isEmpty()) 0.0 else peers.sumOf { it.ratio } / peers.size
}
