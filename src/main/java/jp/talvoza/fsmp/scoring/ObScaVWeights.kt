/*
 * Holds the five weights ObScaVScorer multiplies its factors by. The defaults total 1.0, and sum
 * recomputes the total for any instance.
 */
package jp.talvoza.fsmp.scoring

/** ObScaV linear-additive scorer weights. */
data class ObScaVWeights(
    val wFocusCard: Double = 0.35,
    val wDeadline: Double = 0.25,
    val wRtt: Double = 0.15,
    val wLoss: Double = 0.15,
    val wRepairAge: Double = 0.10,
) {
    val sum: Double get() = wFocusCard + wDeadline + wRtt + wLoss + wRepairAge
    companion object {
        val DEFAULT = ObScaVWeights()
    }
}
