package jp.talvoza.fsmp.waterline

/**
 * 基準水位定義。
 *
 * - `base`: 本文片チャンクの受領率が baseRatio 以上で BASE
 * - `usable`: 本文片チャンクの受領率がしきい値（既定90%）か anchor lane完了で USABLE
 * - `full`: 全チャンク受領で FULL
 */
data class WaterlineDefinition(
    /** プレビュー水位しきい値。既定5%受領。 */
    val previewRatio: Double = 0.05,

    /** 基本水位しきい値。既定25%受領 = BASE。 */
    val baseRatio: Double = 0.25,

    /** USABLEしきい値（本文片チャンク受領率）。既定90% */
    val usableTargetRatio: Double = 0.90,

    /** anchor lane完了でもUSABLE扱い。 */
    val usableAlsoWhenAnchorComplete: Boolean = true,
) {
    companion object {
        /**
         * This is a shared default with only vals, so copy() makes variants without touching
         * DEFAULT.
         */
        val DEFAULT = WaterlineDefinition()
    }
}
