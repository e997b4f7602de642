/*
 * Reroutes a candidate that hit a boundary to another peer picked by AcoRouteOptimizer, cutting
 * its priority by elasticity and attaching a decision trace that explains the move.
 */
package jp.talvoza.fsmp.aco

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.anchor.Boundary
import jp.talvoza.fsmp.explain.DecisionFactor
import jp.talvoza.fsmp.explain.DecisionTrace
import jp.talvoza.fsmp.pipeline.TransferCandidate
import jp.talvoza.fsmp.pipeline.TransferCandidateKind

/**
 * 玉突き再送器（Billiard Reflector）。境界に当たった chunk を別 Peer へ反射する。
 *
 * - 経路選択は [AcoRouteOptimizer.bestRoute] に委譲し、反射した候補の優先度は
 *   [elasticity] 倍に落とす。
 * - 代替ルートが得られない場合は [RerouteResult] を返さない。
 */
class BilliardReflector(
    private val elasticity: Double = 0.9,
) {
    /**
     * Pairs the rewritten candidate with its trace, so the reroute and its explanation are always
     * produced together.
     */
    data class RerouteResult(
        val candidate: TransferCandidate,
        val trace: DecisionTrace,
    )

    fun reflect(
        candidate: TransferCandidate,
        boundary: Boundary,
        alternatives: List<PeerId>,
        optimizer: AcoRouteOptimizer,
    ): RerouteResult? {
        /**
         * Both the boundary peer and the original target are excluded; if nothing remains, or
         * bestRoute returns null, no result is produced.
         */
        val next = optimizer.bestRoute(
            from = boundary.peerId,
            candidates = alternatives.filter {
                it != boundary.peerId && it != candidate.targetPeerId
            },
        ) ?: return null
        /**
         * The ":r" suffix accumulates on repeated reflection ("c1" becomes "c1:r:r"), and so does
         * the decay: priority 10 drops to 9.0, then 8.1.
         */
        val rerouted = candidate.copy(
            candidateId = "${candidate.candidateId}:r",
            kind = TransferCandidateKind.REROUTED,
            targetPeerId = next,
            priority = candidate.priority * elasticity,
        )
        /**
         * The single factor's contribution equals elasticity, while finalScore carries the reduced
         * priority, and selected is always true.
         */
        return RerouteResult(
            candidate = rerouted,
            trace = DecisionTrace(
                candidateId = rerouted.candidateId,
                factors = listOf(
                    DecisionFactor(
                        key = "billiard_reroute",
                        rawValue = 1.0,
                        weight = elasticity,
                        contribution = elasticity,
                    ),
                ),
                finalScore = rerouted.priority,
                selected = true,
                reason = "boundary=${boundary.type} peer=${boundary.peerId.value} rerouted->${next.value}",
            ),
        )
    }
}
