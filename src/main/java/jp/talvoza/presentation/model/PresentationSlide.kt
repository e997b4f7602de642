package jp.talvoza.presentation.model

/**
 * スライド定義
 */
data class PresentationSlide(
    val id: String,
    val title: String,
    val items: List<SlideItem>,
    val notes: String = ""
)
