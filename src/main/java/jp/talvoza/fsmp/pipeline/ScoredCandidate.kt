/*
 * Holds a candidate with its numeric score, contributing factors and a reason that defaults to
 * empty.
 */
package jp.talvoza.fsmp.pipeline

import jp.talvoza.fsmp.explain.DecisionFactor
import jp.talvoza.fsmp.explain.DecisionTrace

/** スコア済み候補（寄与因子つき）。 */
data class ScoredCandidate(
    val candidate: TransferCandidate,
    val score: Double,
    val factors: List<DecisionFactor>,
    val reason: String = "",
) {
    /**
     * Builds a DecisionTrace from the candidate's id, factors, score and reason, plus the caller's
     * selected flag.
     */
    fun trace(selected: Boolean): DecisionTrace = DecisionTrace(
        candidate.candidateId,
        factors,
        score,
        selected,
        reason,
    )
}
