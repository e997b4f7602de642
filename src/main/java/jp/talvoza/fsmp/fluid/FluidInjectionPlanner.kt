package jp.talvoza.fsmp.fluid

import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate
import jp.talvoza.fsmp.pipeline.TransferCandidateKind
import jp.talvoza.fsmp.pipeline.TransferPlan
import jp.talvoza.fsmp.waterline.Waterline
import jp.talvoza.fsmp.waterline.WaterlineEvaluator
import jp.talvoza.fsmp.waterline.WaterlineState

/**
 * Fluid-logic planner.
 *
 * This planner caps the bytes admitted per tick at the budget and DEFERS the remainder
 * instead of stopping: data flow is allowed to back up at the reservoir wall rather than
 * hard-stop. It only admits targets whose waterline is below `usable` (or that have no
 * known state), plus REPAIR candidates regardless of their waterline.
 *
 * Every admitted candidate is recorded with a trace for explainability.
 */
class FluidInjectionPlanner(
    private val budgetBytesPerTick: Long = 512L * 1024,
    private val evaluator: WaterlineEvaluator = WaterlineEvaluator(),
) {
    /**
     * Candidates consume budget in list order, so a large one that does not fit is deferred while
     * smaller later ones may still be admitted.
     */
    fun plan(scored: List<ScoredCandidate>, context: DecisionContext): TransferPlan {
        val selected = mutableListOf<ScoredCandidate>()
        var remaining = budgetBytesPerTick
        var deferred = 0
        // Keyed by peer and pack id; a duplicate pair keeps the last state.
        val stateOf: Map<Pair<String, String>, WaterlineState> =
            context.waterlineStates.associateBy { it.peerId.value to it.packId.value }

        for (sc in scored) {
            val state =
                stateOf[
                        sc.candidate.targetPeerId.value to sc.candidate.packId,
                ]
            val needsInjection =
                state == null || evaluator.belowTarget(state, Waterline.USABLE)
            // REPAIR candidates are admitted even when their pack is already at/above target:
            // a pure "needs-injection" gate would starve the very repair pushes that heal the mesh.
            val isRepair = sc.candidate.kind == TransferCandidateKind.REPAIR
            if (needsInjection || isRepair) {
                // Zero or negative sizes count as one byte, so every admission uses some budget.
                val size = sc.candidate.sizeBytes.toLong().coerceAtLeast(1L)
                // With the default 512 KiB budget, 300 KiB is admitted, then 250 KiB is deferred,
                // leaving 212 KiB.
                if (size <= remaining) {
                    selected += sc.copy(
                        reason = sc.reason.ifBlank { "fluid-injection" },
                    )
                    remaining -= size
                } else {
                    // Back-pressure: admit as much as the budget allows; defer, do not stop (no dam).
                    deferred++
                }
            }
        }
        // Non-repair candidates already at the usable waterline are neither selected nor counted
        // as deferred.
        return TransferPlan(
            selected = selected,
            budgetBytes = budgetBytesPerTick - remaining,
            traces = selected.map { it.trace(selected = true) },
            deferredCount = deferred,
        )
    }
}
