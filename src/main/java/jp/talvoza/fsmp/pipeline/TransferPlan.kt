package jp.talvoza.fsmp.pipeline

import jp.talvoza.fsmp.explain.DecisionTrace

/** Candidates selected within a byte budget, with their decision traces. */
data class TransferPlan(
    val selected: List<ScoredCandidate>,
    val budgetBytes: Long,
    val traces: List<DecisionTrace>,
    val deferredCount: Int,
) {
    companion object {
        /**
         * Shared plan with nothing selected, a zero byte budget, no traces and nothing deferred.
         */
        val EMPTY = TransferPlan(emptyList(), 0L, emptyList(), 0)
    }
}
