package jp.talvoza.fsmp

import jp.talvoza.domain.identity.PackId
import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.anchor.Boundary
import jp.talvoza.fsmp.anchor.BoundaryType
import jp.talvoza.fsmp.message.RouteFeedback
import jp.talvoza.fsmp.peer.FsmpPeer
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.TransferCandidateKind
import jp.talvoza.fsmp.pipeline.TransferPlan
import jp.talvoza.fsmp.waterline.WaterlineState
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue

class FsmpEngineTest {
    private val peer = PeerId("bob")
    private val pack = PackId("pack-1")

    /** The context the desktop tick loop builds: one peer, its waterline, and the sender's missing indexes. */
    private fun context(received: Int, total: Int, repairs: Set<Int> = emptySet(), boundaries: List<Boundary> = emptyList()) =
        DecisionContext(
            nowMs = 1_000L,
            peers = listOf(FsmpPeer(peer)),
            waterlineStates = listOf(WaterlineState(pack, peer, received, total)),
            pendingRepairIndexes = if (repairs.isEmpty()) emptyMap() else mapOf(pack.value to repairs),
            boundaries = boundaries,
        )

    @Test
    fun `plan for a peer below its waterline fills the configured per-tick budget`() {
        // 256 kbps -> 32,768 B per tick -> two 16 KiB chunk candidates fit, the other six wait.
        val engine = FsmpEngine.createDefault(FsmpConfiguration.DEFAULT.copy(perPeerBandwidthKbps = 256))
        val plan = engine.plan(context(received = 2, total = 10))

        assertEquals(listOf(2, 3), plan.selected.map { it.candidate.chunkIndex })
        assertTrue(plan.selected.all { it.candidate.targetPeerId == peer })
        assertEquals(32_768L, plan.budgetBytes)
        assertEquals(6, plan.deferredCount)
        assertEquals(plan.selected.map { it.candidate.candidateId }, plan.traces.map { it.candidateId })
        assertEquals(plan.traces, engine.decisionLogger.recent())
    }

    @Test
    fun `plan without candidates is empty`() {
        val engine = FsmpEngine()
        assertSame(TransferPlan.EMPTY, engine.plan(DecisionContext()))
        // 9 of 10 reaches the USABLE target, so without repairs nothing is proposed.
        assertSame(TransferPlan.EMPTY, engine.plan(context(received = 9, total = 10)))
    }

    @Test
    fun `pending repairs are planned first even for a full or congested peer`() {
        val engine = FsmpEngine()
        val full = engine.plan(context(received = 10, total = 10, repairs = setOf(4)))
        assertEquals(listOf(4), full.selected.map { it.candidate.chunkIndex })
        assertEquals(TransferCandidateKind.REPAIR, full.selected.single().candidate.kind)

        val congestion = Boundary(BoundaryType.CONGESTION, peer, detectedAtMs = 0L, severity = 1.0)
        val congested = engine.plan(context(received = 2, total = 10, repairs = setOf(7), boundaries = listOf(congestion)))
        assertEquals(listOf(7), congested.selected.map { it.candidate.chunkIndex })
    }

    @Test
    fun `route feedback moves the route score and evaporation decays it`() {
        val engine = FsmpEngine()
        val a = PeerId("a")
        val b = PeerId("b")
        val c = PeerId("c")
        val initial = engine.routeOptimizer.score(a, b)

        engine.applyFeedback(RouteFeedback("rt", "a", "b", success = true, rttMs = 0.0))
        engine.applyFeedback(RouteFeedback("rt", "a", "c", success = false, rttMs = 0.0, kind = "bogus"))
        // pheromone 1.0 + 2.0 = 3.0 -> 0.9 * 3.0 + 0.1 * 0.5
        assertEquals(2.75, engine.routeOptimizer.score(a, b), 1e-9)
        assertTrue(engine.routeOptimizer.score(a, c) < initial)
        assertEquals(b, engine.routeOptimizer.bestRoute(a, listOf(a, b, c)))

        engine.evaporateRoutes()
        // 3.0 * 0.95 = 2.85 -> 0.9 * 2.85 + 0.05
        assertEquals(2.615, engine.routeOptimizer.score(a, b), 1e-9)
    }
}
