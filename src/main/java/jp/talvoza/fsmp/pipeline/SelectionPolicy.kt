/*
 * Declares a named operation mapping scored candidates plus a DecisionContext to another
 * scored-candidate list.
 */
package jp.talvoza.fsmp.pipeline

/**
 * 選定ポリシ。
 *
 * スコア済み候補から送信する候補を選ぶ。
 */
interface SelectionPolicy {
    val name: String
    fun apply(scored: List<ScoredCandidate>, context: DecisionContext): List<ScoredCandidate>
}
