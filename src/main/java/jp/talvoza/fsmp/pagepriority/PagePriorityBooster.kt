package jp.talvoza.fsmp.pagepriority

import jp.talvoza.fsmp.explain.DecisionFactor
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate

/**
 * Context-aware ranking that favours the current focus unit. The candidate whose semantic unit
 * matches the context's focus unit gets a fixed additive bonus of [cap] on its score, and a
 * `page_priority` factor is appended so the effect stays explainable. Without a focus unit the
 * input is returned unchanged.
 */
class PagePriorityBooster(
    private val cap: Double = 0.2,
) {
    fun boost(scored: List<ScoredCandidate>, context: DecisionContext): List<ScoredCandidate> {
        val focus = context.focusUnitId ?: return scored
        return scored.map { sc ->
            if (sc.candidate.semanticUnitId != focus) return@map sc
            val bonus = cap
            val factors = sc.factors + DecisionFactor("page_priority", 1.0, bonus, bonus)
            // The bonus is added without clamping: a score of 0.9 with the default cap becomes
            // 1.1. The list keeps its order and size, because this step does not re-sort.
            sc.copy(score = sc.score + bonus, factors = factors)
        }
    }
}
