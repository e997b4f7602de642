package jp.talvoza.fsmp.waterline

/**
 * 見える度合い。
 */
enum class Waterline {
    /** プレビューのみ */
    PREVIEW,

    /** 基本 */
    BASE,

    /** 実用。本文の9割完了 or anchor完了 */
    USABLE,

    /** 完全 */
    FULL;

    /**
     * This relies on declaration order, so reordering constants changes this check and
     * belowTarget.
     */
    fun isAtLeastUsable(): Boolean = ordinal >= USABLE.ordinal
}
