/*
 * Scores connection candidates by kind and round-trip time, scaled by localityWeight, and keeps
 * the top maxPeers by descending score.
 */
package jp.talvoza.fsmp.topology

/**
 * 候補をスコアして上位N（最大8推奨）に絞る。
 * 接続種別とRTTからスコアを算出する。
 */
class PeerConnectionSelector(
    private val maxPeers: Int = 8,
    private val localityWeight: Double = 1.0,
) {
    fun score(candidate: PeerConnectionCandidate): Double {
        val kindScore = when (candidate.kind) {
            ConnectionKind.LOCAL_HOST -> 1.0
            ConnectionKind.SRFLX -> 0.6
            ConnectionKind.RELAY_TURN -> 0.2
        }
        // RTT becomes a 0–1 penalty: 250 ms keeps 75% of the kind score, and 1000 ms or more
        // scores zero.
        val rttPenalty = (candidate.rttMs / 1000.0).coerceIn(0.0, 1.0)
        return localityWeight * kindScore * (1.0 - rttPenalty)
    }

    fun select(candidates: List<PeerConnectionCandidate>): List<PeerConnectionCandidate> {
        return candidates
            .sortedByDescending { score(it) }
            .take(maxPeers)
    }
}
