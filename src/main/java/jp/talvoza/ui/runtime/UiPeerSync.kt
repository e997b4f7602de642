package jp.talvoza.ui.runtime

import jp.talvoza.ui.component.UiWaterline

/**
 * インテント「ピア同期状況」のUI向け表現レコード。
 */
data class UiPeerSync(
    val peerId: String,
    val connected: Boolean,
    val ratio: Double,
    val level: UiWaterline,
)
