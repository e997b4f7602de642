/*
 * Reorders candidates so that those whose anchorCompletion is at or above the threshold come
 * first, most complete first and with a saturating reason attached.
 */
package jp.talvoza.fsmp.saturation

import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate
import jp.talvoza.fsmp.pipeline.SelectionPolicy

class SmartSaturatingSelector(
    private val maxSelections: Int = 16,
    private val completionThreshold: Double = 0.75
) : SelectionPolicy {
    override val name: String = "smart-saturating-selection"

    override fun apply(scored: List<ScoredCandidate>, context: DecisionContext): List<ScoredCandidate> {
        // Candidates close to completion go first, most complete first, capped at maxSelections
        val nearCompletion = scored
            .filter { it.candidate.anchorCompletion >= completionThreshold }
            .sortedByDescending { it.candidate.anchorCompletion }
            .take(maxSelections)
            .map { it.copy(reason = "saturating(${it.candidate.anchorCompletion})") }

        // Qualifying candidates beyond maxSelections fall into neither list and are dropped. For
        // example, 20 candidates at 0.8 with the default cap of 16 lose four.
        val rest = scored.filter { it.candidate.anchorCompletion < completionThreshold }
        return nearCompletion + rest
    }
}
