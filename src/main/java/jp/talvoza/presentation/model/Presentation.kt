package jp.talvoza.presentation.model

/**
 * プレゼンテーションの定義
 */
data class Presentation(
    val id: String,
    val title: String,
    val slides: List<PresentationSlide>,
    val sourceCommit: String? = null
)
