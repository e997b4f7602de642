package jp.talvoza.fsmp.topology

/**
 * PartialMeshPolicy の最小実装。
 */
data class PartialMeshPolicy(
    val maxDirectPeers: Int = 8,
    val preferLocal: Boolean = true,
    val allowTurnFallback: Boolean = true,
    val perPeerBandwidthKbps: Int = 512
)
