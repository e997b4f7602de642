package jp.talvoza.presentation.model

/**
 * 表示オプション
 */
data class DisplayOptions(
    val showTitle: Boolean = true,
    val showSource: Boolean = false,
    val maxHeightRatio: Float = 1f
)
