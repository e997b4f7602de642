/*
 * Declares one operation that turns a TransferCandidate and its DecisionContext into a
 * ScoredCandidate.
 */
package jp.talvoza.fsmp.pipeline

/** スコアラ: 判断文脈に基づき、候補にスコアと寄与因子を付ける。 */
interface CandidateScorer {
    fun score(candidate: TransferCandidate, context: DecisionContext): ScoredCandidate
}
