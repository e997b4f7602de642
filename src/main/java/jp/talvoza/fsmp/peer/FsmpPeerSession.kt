package jp.talvoza.fsmp.peer

import jp.talvoza.domain.identity.SessionId

/**
 * FSMP-specific view of a [SessionId] scoped to a single peer.
 */
data class FsmpPeerSession(
    val sessionId: SessionId,
    val peer: FsmpPeer,
    val state: FsmpPeerSessionState = FsmpPeerSessionState.IDLE,
    val connectedSinceMs: Long = 0L,
    val bufferedAmountBytes: Long = 0L,
)
