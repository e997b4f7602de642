package jp.talvoza.fsmp.peer

import jp.talvoza.fsmp.waterline.Waterline

/**
 * Hardware/network capabilities of a peer, including the waterline rung it targets.
 */
data class PeerCapabilities(
    val maxBandwidthKbps: Int = 512,
    val storageBytes: Long = 1L * 1024 * 1024 * 1024,
    val waterlineTarget: Waterline = Waterline.USABLE,
    val supportsRelay: Boolean = false,
    val supportsTurn: Boolean = false,
)
