/*
 * Scores one transfer candidate as a weighted sum of five factors, each kept in 0..1. It looks up
 * the target peer in the context and records each factor's raw value, weight and contribution so
 * the total can be explained.
 */
package jp.talvoza.fsmp.scoring

import jp.talvoza.fsmp.explain.DecisionFactor
import jp.talvoza.fsmp.pipeline.CandidateScorer
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate
import jp.talvoza.fsmp.pipeline.TransferCandidate
import jp.talvoza.fsmp.pipeline.TransferCandidateKind
import kotlin.math.min

/** Linear weighted scoring; every factor is recorded in the result. */
class ObScaVScorer(
    private val weights: ObScaVWeights = ObScaVWeights.DEFAULT,
) : CandidateScorer {

    override fun score(candidate: TransferCandidate, context: DecisionContext): ScoredCandidate {
        val peer = context.peers.firstOrNull { it.peerId == candidate.targetPeerId }

        val focus = if (candidate.semanticUnitId != null &&
            candidate.semanticUnitId == context.focusUnitId
        ) 1.0 else 0.0

        // Urgency rises toward 1 as the deadline nears. For example, 500 ms left with 1000 ms of
        // slack gives 1 - 0.5 = 0.5. A missing or already passed deadline scores 0, and a slack
        // below 1 is treated as 1.
        val deadlineUrgency =
            if (candidate.deadlineMs != null && candidate.deadlineMs > context.nowMs) {
                1.0 - min(
                    (candidate.deadlineMs - context.nowMs).toDouble() / context.deadlineSlackMs.coerceAtLeast(1),
                    1.0
                )
            } else 0.0

        // A peer that is not found, or has no reliability data, counts as 200 ms RTT (score 0.8)
        // and zero loss (score 1.0). An RTT of 1000 ms or more scores 0.
        val rttScore = 1.0 - min((peer?.reliability?.rttMs ?: 200.0) / 1000.0, 1.0)
        val lossScore = 1.0 - min(peer?.reliability?.lossRatio ?: 0.0, 1.0)

        // Only REPAIR candidates score here, using anchorCompletion capped at 1.
        val repairAge = when (candidate.kind) {
            TransferCandidateKind.REPAIR -> min(candidate.anchorCompletion, 1.0)
            else -> 0.0
        }

        val factors = listOf(
            DecisionFactor("focus_card", focus, weights.wFocusCard, focus * weights.wFocusCard),
            DecisionFactor("deadline", deadlineUrgency, weights.wDeadline, deadlineUrgency * weights.wDeadline),
            DecisionFactor("rtt", rttScore, weights.wRtt, rttScore * weights.wRtt),
            DecisionFactor("loss", lossScore, weights.wLoss, lossScore * weights.wLoss),
            DecisionFactor("repair_age", repairAge, weights.wRepairAge, repairAge * weights.wRepairAge),
        )

        val totalScore = factors.sumOf { it.contribution }
        return ScoredCandidate(candidate, totalScore, factors)
    }
}
