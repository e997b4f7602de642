/*
 * Covers FSMP rule components that work without a transport: partial-mesh admission, offering and
 * pruning of peer sessions, boundary detection from per-peer signals, the session lifecycle state
 * machine, the chunk cache, and commit hash consistency. Sessions wrap an FsmpPeer that has a
 * reliability record and a last-seen time, and the pruner ranks sessions by those. The mesh keeps
 * its own session list. connect, disconnect and pruneOverflow change that list, and
 * offerCandidates reads it to count free slots.
 */
package jp.talvoza.fsmp

import jp.talvoza.domain.identity.ChunkId
import jp.talvoza.domain.identity.PeerId
import jp.talvoza.domain.identity.SessionId
import jp.talvoza.fsmp.anchor.BoundaryType
import jp.talvoza.fsmp.anchor.PeerSignal
import jp.talvoza.fsmp.anchor.SeparatorAnchorResolver
import jp.talvoza.fsmp.cache.CachedChunk
import jp.talvoza.fsmp.cache.ChunkCacheStore
import jp.talvoza.fsmp.consistency.CommitConsistencyPolicy
import jp.talvoza.fsmp.consistency.CommitConsistencyResult
import jp.talvoza.fsmp.peer.FsmpPeer
import jp.talvoza.fsmp.peer.FsmpPeerSession
import jp.talvoza.fsmp.peer.FsmpPeerSessionState
import jp.talvoza.fsmp.peer.PeerReliability
import jp.talvoza.fsmp.runtime.FsmpSessionState
import jp.talvoza.fsmp.runtime.FsmpSessionState.ACTIVE
import jp.talvoza.fsmp.runtime.FsmpSessionState.CLOSED
import jp.talvoza.fsmp.runtime.FsmpSessionState.DEGRADED
import jp.talvoza.fsmp.runtime.FsmpSessionState.HELLO
import jp.talvoza.fsmp.runtime.FsmpSessionState.IDLE
import jp.talvoza.fsmp.runtime.FsmpSessionState.SYNCING
import jp.talvoza.fsmp.runtime.FsmpStateMachine
import jp.talvoza.fsmp.topology.ConnectionKind
import jp.talvoza.fsmp.topology.PartialMeshManager
import jp.talvoza.fsmp.topology.PartialMeshPolicy
import jp.talvoza.fsmp.topology.PeerConnectionCandidate
import jp.talvoza.fsmp.topology.PeerConnectionPruner
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FsmpRulesTest {
    /**
     * The default lastSeenMs of 10 marks a peer as seen. Passing 0 leaves it unseen, which lowers
     * its utility for pruning.
     */
    private fun session(id: String, lastSeenMs: Long = 10L, reliability: PeerReliability = PeerReliability()) =
        FsmpPeerSession(SessionId("s-$id"), FsmpPeer(PeerId(id), reliability = reliability, lastSeenMs = lastSeenMs))

    @Test
    fun `partial mesh offers the best candidates for its free slots and refuses beyond max peers`() {
        // Two direct slots and no TURN fallback, so the relay candidate is left out despite its 1
        // ms round trip.
        val mesh = PartialMeshManager(FsmpConfiguration.DEFAULT.copy(maxDirectPeers = 2).meshPolicy().copy(allowTurnFallback = false))
        val offered = mesh.offerCandidates(
            listOf(
                PeerConnectionCandidate(PeerId("turn"), ConnectionKind.RELAY_TURN, rttMs = 1.0),
                PeerConnectionCandidate(PeerId("far"), ConnectionKind.SRFLX, rttMs = 500.0),
                PeerConnectionCandidate(PeerId("lan"), ConnectionKind.LOCAL_HOST, rttMs = 100.0),
                PeerConnectionCandidate(PeerId("near"), ConnectionKind.SRFLX, rttMs = 100.0),
            ),
        )
        // Three candidates are usable but only two slots exist, so far, with the highest rtt, is
        // left out.
        assertEquals(listOf("lan", "near"), offered.map { it.peerId.value })

        assertTrue(mesh.connect(session("a")))
        // connect moves the session into CONNECTED.
        assertEquals(FsmpPeerSessionState.CONNECTED, mesh.activeSessions().single().state)
        assertTrue(mesh.connect(session("b")))
        // A third connect is refused once both slots are taken, and nothing is offered while the
        // mesh is full.
        assertFalse(mesh.connect(session("c")))
        assertEquals(emptyList(), mesh.offerCandidates(offered))

        mesh.disconnect(PeerId("a"))
        // Disconnecting a frees one slot, so only the best candidate is offered.
        assertEquals(listOf("lan"), mesh.offerCandidates(offered).map { it.peerId.value })
    }

    @Test
    fun `partial mesh prunes the weakest sessions above the pruner limit`() {
        // The mesh admits three sessions but the pruner allows one, so two must go.
        val mesh = PartialMeshManager(PartialMeshPolicy(maxDirectPeers = 3), pruner = PeerConnectionPruner(maxPeers = 1))
        mesh.connect(session("good"))
        mesh.connect(session("unseen", lastSeenMs = 0L))
        mesh.connect(session("failing", reliability = PeerReliability().apply { recordFailure() }))

        // utilities: failing 0.0, unseen 0.5, good 1.0 -> the two lowest go, weakest first
        assertEquals(listOf("failing", "unseen"), mesh.pruneOverflow().map { it.peer.peerId.value })
        assertEquals(listOf("good"), mesh.activeSessions().map { it.peer.peerId.value })
        // Once the mesh is within the limit, pruning removes nothing.
        assertEquals(emptyList(), mesh.pruneOverflow())
    }

    @Test
    fun `boundaries appear exactly at their thresholds`() {
        val resolver = SeparatorAnchorResolver()
        // a sits exactly on every threshold: 1 MiB buffered, 25% loss and 8 pending repairs. c
        // sits one step under each, and b has only an 800 ms round trip.
        val atThresholds = PeerSignal(PeerId("a"), bufferedAmountBytes = 1_048_576, rttMs = 0.0, lossRatio = 0.25, pendingRepairs = 8)
        val slowOnly = PeerSignal(PeerId("b"), bufferedAmountBytes = 0, rttMs = 800.0, lossRatio = 0.0, pendingRepairs = 0)
        val justBelow = PeerSignal(PeerId("c"), bufferedAmountBytes = 1_048_575, rttMs = 799.0, lossRatio = 0.24, pendingRepairs = 7)

        val found = resolver.detectBoundaries(listOf(atThresholds, slowOnly, justBelow), nowMs = 42L)
        // b's round trip alone is reported as congestion, not as a weak link. Signals just below
        // the thresholds give nothing, and a's three boundaries come in this order.
        assertEquals(
            listOf("a" to BoundaryType.CONGESTION, "a" to BoundaryType.WEAK_LINK, "a" to BoundaryType.REPAIR_WAIT, "b" to BoundaryType.CONGESTION),
            found.map { it.peerId.value to it.type },
        )
        assertEquals(listOf(1.0, 0.25, 0.125, 1.0), found.map { it.severity })
        assertTrue(found.all { it.detectedAtMs == 42L })
    }

    @Test
    fun `state machine allows the session lifecycle and refuses other moves`() {
        val machine = FsmpStateMachine()
        val seen = mutableListOf<FsmpSessionState>()
        // The listener records every accepted state, so the final list shows that refused moves
        // are not reported.
        machine.onTransition { _, state -> seen += state }
        val peer = PeerId("a")

        // A new peer can't jump to ACTIVE or IDLE, because the lifecycle starts at HELLO.
        assertFalse(machine.transition(peer, ACTIVE))
        assertFalse(machine.transition(peer, IDLE))
        val lifecycle = listOf(HELLO, SYNCING, ACTIVE, DEGRADED, ACTIVE, CLOSED)
        // DEGRADED can return to ACTIVE, and CLOSED accepts no further moves.
        lifecycle.forEach { assertTrue(machine.transition(peer, it), "-> $it") }
        assertFalse(machine.transition(peer, HELLO))
        assertEquals(CLOSED, machine.stateOf(peer))
        assertEquals(lifecycle, seen)

        assertTrue(machine.transition(PeerId("b"), HELLO))
        // State is kept per peer: b starts fresh, and HELLO can't skip SYNCING to reach ACTIVE.
        assertFalse(machine.transition(PeerId("b"), ACTIVE))
        assertEquals(HELLO, machine.stateOf(PeerId("b")))
    }

    @Test
    fun `chunk cache reuses only a matching hash and evicts the oldest entry`() {
        val cache = ChunkCacheStore(maxEntries = 2)
        // Builds a chunk of size 1 at time 0, with a hash derived from its id unless one is given.
        fun chunk(id: String, hash: String = "h-$id") = CachedChunk(ChunkId(id), hash, 1, 0L)
        cache.put(chunk("a"))
        assertNotNull(cache.reuse(ChunkId("a"), "h-a"))
        // reuse needs both the id and the expected hash to match.
        assertNull(cache.reuse(ChunkId("a"), "other"))
        assertNull(cache.reuse(ChunkId("zz"), "h-zz"))

        cache.put(chunk("b"))
        // Putting a again makes it the newest, so inserting c evicts b instead of a.
        cache.put(chunk("a"))
        cache.put(chunk("c"))
        assertEquals(2, cache.size())
        assertNull(cache.get(ChunkId("b")))
        assertNotNull(cache.get(ChunkId("a")))
    }

    @Test
    fun `commit consistency is unknown without hashes and mismatches on any difference`() {
        val policy = CommitConsistencyPolicy()
        // A missing hash on either side gives UNKNOWN, and the comparison is case-sensitive.
        assertEquals(CommitConsistencyResult.UNKNOWN, policy.verify(null, "h"))
        assertEquals(CommitConsistencyResult.UNKNOWN, policy.verify("h", null))
        assertEquals(CommitConsistencyResult.CONSISTENT, policy.verify("abc", "abc"))
        assertEquals(CommitConsistencyResult.MISMATCH, policy.verify("abc", "ABC"))

        // A pack with no peer hashes is UNKNOWN, and one differing hash makes the whole pack
        // MISMATCH.
        assertEquals(CommitConsistencyResult.UNKNOWN, policy.verifyPack("h", emptyList()))
        assertEquals(CommitConsistencyResult.CONSISTENT, policy.verifyPack("h", listOf("h", "h")))
        assertEquals(CommitConsistencyResult.MISMATCH, policy.verifyPack("h", listOf("h", "g")))
    }
}
