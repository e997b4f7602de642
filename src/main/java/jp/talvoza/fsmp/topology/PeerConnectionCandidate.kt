package jp.talvoza.fsmp.topology

import jp.talvoza.domain.identity.PeerId

/**
 * 接続候補の最小メタ。
 */
data class PeerConnectionCandidate(
    val peerId: PeerId,
    val kind: ConnectionKind,
    val rttMs: Double = 200.0
)
