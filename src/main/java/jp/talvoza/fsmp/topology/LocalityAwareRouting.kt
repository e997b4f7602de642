package jp.talvoza.fsmp.topology

import jp.talvoza.fsmp.peer.PeerScope

/**
 * 近接を優先した簡易ルーティングスコアラ。
 * LOCAL > LAN > REMOTE で優先度が下がる。RELAY/TURN はさらに下位。
 */
class LocalityAwareRouting {
    fun routeScore(from: PeerScope, to: PeerScope): Double {
        // Identical scopes score 1.0 before any ranking, including RELAY to RELAY.
        if (from == to) return 1.0
        val fromRank = scopeRank(from)
        val toRank = scopeRank(to)
        // 近い側の rank で score を決める
        return when (minOf(fromRank, toRank)) {
            0 -> 0.9 // 片方 LOCAL
            1 -> 0.7 // 片方 LAN
            2 -> 0.5 // 片方 REMOTE
            else -> 0.3 // RELAY/TURN
        }
    }

    private fun scopeRank(scope: PeerScope): Int = when (scope) {
        PeerScope.LOCAL -> 0
        PeerScope.LAN -> 1
        PeerScope.REMOTE -> 2
        PeerScope.RELAY -> 3
        PeerScope.TURN -> 4
    }
}
