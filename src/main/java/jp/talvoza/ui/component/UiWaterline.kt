package jp.talvoza.ui.component

/**
 * The four levels WaterlineBadge maps to capitalized display labels.
 */
enum class UiWaterline { PREVIEW, BASE, USABLE, FULL }
