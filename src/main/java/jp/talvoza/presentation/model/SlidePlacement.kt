/*
 * Lists the five positions a card can take on a slide.
 */
package jp.talvoza.presentation.model

/**
 * スライド上のカード配置
 */
enum class SlidePlacement {
    FULL,
    LEFT_HALF,
    RIGHT_HALF,
    TOP_HALF,
    BOTTOM_HALF
}
