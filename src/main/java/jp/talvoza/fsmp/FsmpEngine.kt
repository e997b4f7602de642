/*
 * Assembles the FSMP decision pipeline from one configuration and exposes two loops around it:
 * per-tick transfer planning through a coordinator, and route learning through a pheromone table.
 * Constructor defaults build the source, scorer and policies from the configuration, and callers
 * may pass their own, but the booster, planner and ACO parts always read the configuration. plan
 * hands each tick to the coordinator. applyFeedback turns delivery outcomes into route
 * observations, and evaporateRoutes decays that same table, so together they shape what
 * routeOptimizer scores. startScheduler only drives a caller-supplied callback at a fixed interval
 * and never calls plan itself.
 */
package jp.talvoza.fsmp

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.aco.AcoRouteOptimizer
import jp.talvoza.fsmp.aco.PheromoneTable
import jp.talvoza.fsmp.aco.RouteObservation
import jp.talvoza.fsmp.bottompool.BottomPool
import jp.talvoza.fsmp.chunkmind.ChunkMind
import jp.talvoza.fsmp.fluid.FluidInjectionPlanner
import jp.talvoza.fsmp.message.RouteFeedback
import jp.talvoza.fsmp.pagepriority.PagePriorityBooster
import jp.talvoza.fsmp.pipeline.CandidateScorer
import jp.talvoza.fsmp.pipeline.CandidateSource
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.SelectionPolicy
import jp.talvoza.fsmp.pipeline.TransferCandidateKind
import jp.talvoza.fsmp.pipeline.TransferPlan
import jp.talvoza.fsmp.repair.RepairPriorityPlanner
import jp.talvoza.fsmp.runtime.FsmpDecisionLogger
import jp.talvoza.fsmp.runtime.FsmpEventBus
import jp.talvoza.fsmp.runtime.FsmpScheduler
import jp.talvoza.fsmp.runtime.FsmpTransferCoordinator
import jp.talvoza.fsmp.saturation.SmartSaturatingSelector
import jp.talvoza.fsmp.scoring.ObScaVScorer
import jp.talvoza.fsmp.scoring.ObScaVWeights
import jp.talvoza.fsmp.waterline.WaterlineDefinition
import jp.talvoza.fsmp.waterline.WaterlineEvaluator
import kotlinx.coroutines.CoroutineScope

/**
 * FSMP の組み立て済みエンジン。
 *
 * 既定のオープンスコープ実装で candidate source と scorer を組み立てる。
 * 設定値を反映しつつ、パイプラインの差し替えやフィードバック取り込みを
 * 外部へ公開する。
 */
class FsmpEngine(
    val configuration: FsmpConfiguration = FsmpConfiguration.DEFAULT,
    val eventBus: FsmpEventBus = FsmpEventBus(),
    val decisionLogger: FsmpDecisionLogger = FsmpDecisionLogger(),
    source: CandidateSource = ChunkMind(
        WaterlineEvaluator(
            WaterlineDefinition(usableTargetRatio = configuration.usableTargetRatio),
        ),
    ),
    scorer: CandidateScorer = ObScaVScorer(
        ObScaVWeights(
            wFocusCard = configuration.obScaWFocusCard,
            wDeadline = configuration.obScaWDeadline,
            wRtt = configuration.obScaWRtt,
            wLoss = configuration.obScaWLoss,
            wRepairAge = configuration.obScaWRepairAge,
        ),
    ),
    policies: List<SelectionPolicy> = listOf(
        RepairPriorityPlanner(),
        SmartSaturatingSelector(),
        BottomPool(configuration.bottomPoolCapacityChunks),
    ),
) {
    private val booster = PagePriorityBooster(configuration.starvationCapPriorityBoost)
    /**
     * The budget is the bandwidth setting times 128, so 800 gives 102,400 bytes per tick; toLong
     * comes before the multiply so large settings cannot overflow Int.
     */
    private val planner = FluidInjectionPlanner(
        budgetBytesPerTick = configuration.perPeerBandwidthKbps.toLong() * 128,
    )
    /**
     * Receives the same decisionLogger and eventBus instances the engine exposes publicly, so
     * callers observe exactly what the coordinator logs and publishes.
     */
    private val coordinator = FsmpTransferCoordinator(
        source = source,
        scorer = scorer,
        booster = booster,
        policies = policies,
        planner = planner,
        logger = decisionLogger,
        eventBus = eventBus,
    )
    /**
     * One table is shared by routeOptimizer (deposits, penalties, reads) and evaporateRoutes
     * (decay); both must act on this instance for learning and decay to meet.
     */
    private val pheromones = PheromoneTable(
        evaporationRate = configuration.acoEvaporationRate,
        depositFactor = configuration.acoDepositFactor,
    )
    /**
     * No random source is passed, so the optimizer's default generator is used.
     */
    val routeOptimizer = AcoRouteOptimizer(pheromones, configuration.acoExplorationRatio)

    /** 1 tick 分のコントロールループを実行する。 */
    fun plan(context: DecisionContext): TransferPlan = coordinator.runTick(context)

    /** チャンク配送の成否を経路最適化へフィードバックする。 */
    fun applyFeedback(feedback: RouteFeedback) {
        // valueOf throws on any name that is not an exact enum constant, so unknown or differently
        // cased kinds such as "foo" are recorded as NORMAL instead of failing the feedback.
        val kind = runCatching {
            TransferCandidateKind.valueOf(feedback.kind)
        }.getOrDefault(TransferCandidateKind.NORMAL)
        // Raw peer id strings are wrapped here; the observation's success flag alone decides
        // between a deposit and a penalty.
        routeOptimizer.observe(
            RouteObservation(
                from = PeerId(feedback.fromPeerId),
                to = PeerId(feedback.toPeerId),
                success = feedback.success,
                rttMs = feedback.rttMs,
                kind = kind,
            ),
        )
    }

    /** フェロモン蒸発を 1 スイープ分進める。 */
    fun evaporateRoutes() = pheromones.evaporate()

    /**
     * [onTick] を定周期で呼び出すスケジューラを起動する。
     */
    fun startScheduler(
        scope: CoroutineScope,
        intervalMs: Long = 1_000L,
        onTick: suspend () -> Unit,
    ): FsmpScheduler {
        // Each call builds and starts a new scheduler, so calling twice runs two independent
        // loops; the returned instance is the caller's only handle to it.
        val scheduler = FsmpScheduler(scope, intervalMs)
        scheduler.start { onTick() }
        return scheduler
    }

    /**
     * createDefault is equivalent to calling the constructor with only a configuration, so every
     * other part takes its configuration-derived default.
     */
    companion object {
        /**
         * 既定のオープンスコープ（ChunkMind + ObScaVScorer）でエンジンを組み立てる。
         */
        fun createDefault(configuration: FsmpConfiguration = FsmpConfiguration.DEFAULT): FsmpEngine =
            FsmpEngine(configuration = configuration)
    }
}
