/*
 * Wraps a port and forwards each incoming payload to onFrame, tagged with the peer. Nothing is
 * delivered until attach sets the handler.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId

class FsmpDataChannelSession(
    private val port: DataChannelPort,
    private val onFrame: (PeerId, ByteArray) -> Unit,
) {
    val peerId: PeerId
        get() = port.peerId

    /**
     * Returns false without sending when the channel is not open.
     */
    fun send(bytes: ByteArray): Boolean = port.open && port.send(bytes)

    fun attach() {
        port.setOnMessage { payload -> onFrame(peerId, payload) }
    }

    fun close() {
        port.close()
    }
}
