/*
 * Declares one operation that derives a list of TransferCandidate values from a DecisionContext.
 */
package jp.talvoza.fsmp.pipeline

/** 候補源: 判断文脈から送信候補を生成する。 */
interface CandidateSource {
    fun generate(context: DecisionContext): List<TransferCandidate>
}
