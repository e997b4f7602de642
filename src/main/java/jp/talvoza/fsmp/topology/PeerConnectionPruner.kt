/*
 * Ranks peer sessions by delivery ratio times freshness times state bonus and returns the
 * lowest-ranked ones beyond maxPeers for pruning.
 */
package jp.talvoza.fsmp.topology

import jp.talvoza.fsmp.peer.FsmpPeerSession
import jp.talvoza.fsmp.peer.FsmpPeerSessionState

/**
 * 上位N接続のみを維持し、それ以外をpruneする（最大8推奨）。
 */
class PeerConnectionPruner(private val maxPeers: Int = 8) {
    fun utility(session: FsmpPeerSession): Double {
        val delivery = session.peer.reliability.deliveryRatio
        // A session with lastSeenMs of zero or less gets half freshness.
        val freshness = if (session.peer.lastSeenMs <= 0L) 0.5 else 1.0
        val stateBonus = when (session.state) {
            FsmpPeerSessionState.CONNECTED -> 1.0
            else -> 0.5
        }
        return delivery * freshness * stateBonus
    }

    /** maxPeerを超えた分のpruneするセッションを返す。 */
    fun prune(sessions: List<FsmpPeerSession>): List<FsmpPeerSession> {
        if (sessions.size <= maxPeers) return emptyList()
        // Lowest utility sorts first, so 10 sessions with maxPeers 8 yields the 2 worst.
        return sessions.sortedBy { utility(it) }.take(sessions.size - maxPeers)
    }
}
