package jp.talvoza.presentation.model

import jp.talvoza.domain.identity.CardId

/**
 * スライド上の個別アイテム（カード参照 + 配置情報）
 */
data class SlideItem(
    val cardId: CardId,
    val placement: SlidePlacement,
    val displayOptions: DisplayOptions = DisplayOptions()
)
