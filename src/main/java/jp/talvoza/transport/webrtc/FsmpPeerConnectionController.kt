/*
 * Contract for one peer connection: offer and accept, adding ICE candidates, and closing.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId

/**
 * WebRTC peer connection contract for FSMP sessions.
 */
interface FsmpPeerConnectionController {
    val peerId: PeerId

    suspend fun createOffer(sessionId: String): String

    suspend fun acceptOffer(sessionId: String, offerSdp: String): String

    suspend fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int)

    suspend fun close()

    /**
     * Groups the suspend callbacks for connection state changes and local ICE candidates.
     */
    data class Events(
        val onStateChange: suspend (String) -> Unit,
        val onIceCandidate: suspend (candidate: String, sdpMid: String, sdpMLineIndex: Int) -> Unit,
    )
}
