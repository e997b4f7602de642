/*
 * Abstracts one peer's data channel: sending, callbacks for messages and buffered amount, and
 * closing.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId

interface DataChannelPort {
    val peerId: PeerId
    val bufferedAmountBytes: Long
    val open: Boolean

    fun send(bytes: ByteArray): Boolean
    fun setOnMessage(handler: (ByteArray) -> Unit)
    fun setOnBufferedAmountChange(handler: (Long) -> Unit)
    fun close()
}
