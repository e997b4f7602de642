/*
 * Tracks direct peer sessions per peer id, capped at the policy's maxDirectPeers. offerCandidates
 * trims candidates to the free slots, connect stores sessions, and markDegraded, disconnect and
 * pruneOverflow change the same map.
 */
package jp.talvoza.fsmp.topology

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.peer.FsmpPeerSession
import jp.talvoza.fsmp.peer.FsmpPeerSessionState

/**
 * "join 候補 → 接続 → 必要なら prune" の最小ループを提供する。
 */
class PartialMeshManager(
    private val policy: PartialMeshPolicy = PartialMeshPolicy(),
    private val selector: PeerConnectionSelector = PeerConnectionSelector(policy.maxDirectPeers),
    private val pruner: PeerConnectionPruner = PeerConnectionPruner(policy.maxDirectPeers)
) {
    private val sessions: MutableMap<PeerId, FsmpPeerSession> = mutableMapOf()

    fun offerCandidates(candidates: List<PeerConnectionCandidate>): List<PeerConnectionCandidate> {
        if (candidates.isEmpty()) return emptyList()
        // Example: cap 8 with 6 sessions leaves 2 slots, so at most two candidates come back.
        val availableSlots = policy.maxDirectPeers - activeCount()
        if (availableSlots <= 0) return emptyList()
        // TURN candidates are dropped before selection only when fallback is disabled.
        val filtered = if (!policy.allowTurnFallback && candidates.any { it.kind == ConnectionKind.RELAY_TURN }) {
            // 候補に TURN が含まれるが fallback が無効 → TURN を除外
            candidates.filter { it.kind != ConnectionKind.RELAY_TURN }.let { selector.select(it) }
        } else {
            selector.select(candidates)
        }
        return filtered.take(availableSlots)
    }

    fun connect(session: FsmpPeerSession): Boolean {
        // Counts existing entries, so reconnecting a known peer at the cap fails.
        if (activeCount() >= policy.maxDirectPeers) return false
        // The stored copy is forced to CONNECTED, whatever state was passed in.
        sessions[session.peer.peerId] = session.copy(state = FsmpPeerSessionState.CONNECTED)
        return true
    }

    fun disconnect(peerId: PeerId) {
        sessions.remove(peerId)
    }

    fun markDegraded(peerId: PeerId) {
        // Unknown peer ids are ignored.
        sessions[peerId]?.let { sessions[peerId] = it.copy(state = FsmpPeerSessionState.DEGRADED) }
    }

    fun pruneOverflow(): List<FsmpPeerSession> {
        val pruned = pruner.prune(activeSessions())
        pruned.forEach { sessions.remove(it.peer.peerId) }
        return pruned
    }

    /**
     * Includes DEGRADED sessions; activeCount counts every stored entry.
     */
    fun activeSessions(): List<FsmpPeerSession> = sessions.values.toList()
    fun activeCount(): Int = sessions.size
}
