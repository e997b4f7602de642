/*
 * Maps chunk receipt counts to a Waterline level, testing thresholds from FULL downward and
 * returning the first that is met; belowTarget compares levels by enum order.
 */
package jp.talvoza.fsmp.waterline

class WaterlineEvaluator(
    private val definition: WaterlineDefinition = WaterlineDefinition.DEFAULT,
) {
    /**
     * Waterline ゲート評価。受領状況から現在の水位を返す。
     */
    fun evaluate(state: WaterlineState): Waterline {
        // FULL needs a positive total; with a zero total, receivedRatio is 1.0, so default
        // thresholds give USABLE.
        if (state.totalChunks > 0 && state.receivedChunks >= state.totalChunks) {
            return Waterline.FULL
        }
        val ratio = state.receivedRatio
        if (ratio >= definition.usableTargetRatio) {
            return Waterline.USABLE
        }
        // Anchor completion alone yields USABLE, whatever the ratio.
        if (definition.usableAlsoWhenAnchorComplete && state.anchorComplete) {
            return Waterline.USABLE
        }
        if (ratio >= definition.baseRatio) {
            return Waterline.BASE
        }
        return Waterline.PREVIEW
    }

    /** 現在の水位が目標に達していないか判定する。 */
    fun belowTarget(state: WaterlineState, target: Waterline): Boolean {
        val current = evaluate(state)
        return current.ordinal < target.ordinal
    }
}
