/*
 * Moves every repair candidate to the front, ranked by highest usable contribution, and leaves all
 * other candidates after them in their incoming order. Repairs get a reason naming their
 * contribution; the others pass through unchanged.
 */
package jp.talvoza.fsmp.repair

import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate
import jp.talvoza.fsmp.pipeline.SelectionPolicy
import jp.talvoza.fsmp.pipeline.TransferCandidateKind

class RepairPriorityPlanner : SelectionPolicy {
    override val name: String = "repair-priority"

    override fun apply(scored: List<ScoredCandidate>, context: DecisionContext): List<ScoredCandidate> {
        val repairs = scored
            .filter { it.candidate.kind == TransferCandidateKind.REPAIR }
            .sortedWith(compareByDescending<ScoredCandidate> { it.candidate.usableContribution }.thenBy { it.candidate.candidateId })
            .map {
                it.copy(reason = "repair(contribution=${it.candidate.usableContribution})")
            }
        val others = scored.filter { it.candidate.kind != TransferCandidateKind.REPAIR }
        return repairs + others
    }
}
