/*
 * Holds one peer's identifier, waterline level and ratio for display.
 */
package jp.talvoza.ui.distribution

import jp.talvoza.ui.component.UiWaterline

data class PeerWaterline(val peerName: String, val level: UiWaterline, val ratio: Double)
