/*
 * Runs one planning tick, in which candidates are generated, scored, boosted and then filtered
 * through each selection policy. The planner turns the result into a plan, its traces are logged,
 * and the plan is emitted on the event bus before it is returned.
 */
package jp.talvoza.fsmp.runtime

import jp.talvoza.fsmp.fluid.FluidInjectionPlanner
import jp.talvoza.fsmp.pagepriority.PagePriorityBooster
import jp.talvoza.fsmp.pipeline.CandidateScorer
import jp.talvoza.fsmp.pipeline.CandidateSource
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.SelectionPolicy
import jp.talvoza.fsmp.pipeline.TransferPlan

class FsmpTransferCoordinator(
    private val source: CandidateSource,
    private val scorer: CandidateScorer,
    private val booster: PagePriorityBooster,
    private val policies: List<SelectionPolicy>,
    private val planner: FluidInjectionPlanner,
    private val logger: FsmpDecisionLogger,
    private val eventBus: FsmpEventBus
) {
    fun runTick(context: DecisionContext): TransferPlan {
        val candidates = source.generate(context)
        // An empty candidate list returns TransferPlan.EMPTY straight away, so that tick logs
        // nothing and emits no event.
        if (candidates.isEmpty()) return TransferPlan.EMPTY

        var scored = candidates.map { scorer.score(it, context) }
        scored = booster.boost(scored, context)
        // Each policy receives the previous policy's output, so the order of the list decides
        // precedence.
        policies.forEach { policy ->
            scored = policy.apply(scored, context)
        }

        val plan = planner.plan(scored, context)
        logger.logAll(plan.traces)
        eventBus.tryEmit(FsmpEvent.TransferPlanned(plan))
        return plan
    }
}
