package jp.talvoza.transport.qr

/**
 * What a workspace invite carries: the room, where its signaling server is, a one-off token and
 * the time it stops being valid.
 */
data class QrBootstrapPayload(
    val workspaceId: String,
    val signalingEndpoint: String,
    val token: String,
    val expiresAtMs: Long,
) {
    /** An invite is expired from its expiry time on. */
    fun isExpired(nowMs: Long): Boolean = nowMs >= expiresAtMs
}
