/*
 * Adapts a native data channel to RtcChannel. An observer registered at construction copies each
 * incoming buffer into a new byte array and passes it to the handler last stored by onMessage, so
 * messages that arrive while no handler is set are dropped. send reports failure as false instead
 * of throwing.
 */
package jp.talvoza.transport.webrtc.jvm

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState

import java.nio.ByteBuffer

import jp.talvoza.transport.webrtc.RtcChannel

/** [RtcChannel] adapter wrapping an onvoid-webrtc [RTCDataChannel]. */
internal class OnVoidRtcChannel(private val channel: RTCDataChannel) : RtcChannel {

    private var messageHandler: ((ByteArray) -> Unit)? = null

    init {
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: RTCDataChannelBuffer) {
                // remaining() counts the bytes between the buffer's position and limit, so a
                // 5-byte message fills a 5-element array.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                messageHandler?.invoke(bytes)
            }
        })
    }

    override val open: Boolean get() = channel.state == RTCDataChannelState.OPEN

    override val bufferedAmount: Long get() = channel.bufferedAmount

    override fun send(bytes: ByteArray): Boolean = try {
        // The true flag sends the payload as binary rather than text.
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), true))
        true
    } catch (e: Exception) {
        false
    }

    override fun onMessage(handler: (ByteArray) -> Unit) { messageHandler = handler }

    override fun close() {
        // Each step is wrapped on its own so a failure in close still lets dispose run.
        runCatching { channel.close() }
        runCatching { channel.dispose() }
    }
}
