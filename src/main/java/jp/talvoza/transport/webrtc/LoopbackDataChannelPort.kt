/*
 * Implements a DataChannelPort entirely in memory. send records the bytes and raises the buffered
 * amount. When a counterpart is linked, it hands the bytes synchronously to that counterpart's
 * handlers and flow, then lowers the buffered amount again. pair links two ports both ways, so
 * each delivers to the other from the first send.
 */
package jp.talvoza.transport.webrtc

import java.util.concurrent.ConcurrentLinkedQueue
import jp.talvoza.domain.identity.PeerId
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * 対向ポートへメモリ内で直接配送する DataChannel。
 */
internal class LoopbackDataChannelPort(
    override val peerId: PeerId,
    internal var counterpart: LoopbackDataChannelPort? = null,
) : DataChannelPort {
    override var bufferedAmountBytes: Long = 0
        private set

    override var open: Boolean = true
        private set

    private val sent = ConcurrentLinkedQueue<ByteArray>()
    private val _received = MutableSharedFlow<ByteArray>(extraBufferCapacity = 256)
    val received: SharedFlow<ByteArray> get() = _received
    val sentBytes: List<ByteArray> get() = sent.toList()

    /**
     * Handlers accumulate: each setOnMessage or setOnBufferedAmountChange call adds one, and every
     * registered handler runs.
     */
    private val messageHandlers = ConcurrentLinkedQueue<(ByteArray) -> Unit>()

    private val bufferedHandlers = ConcurrentLinkedQueue<(Long) -> Unit>()

    override fun send(bytes: ByteArray): Boolean {
        if (!open) return false
        sent.add(bytes)
        bufferedAmountBytes += bytes.size
        // Example: sending 10 bytes from a linked port makes the handlers see 10 and then 0.
        // Without a counterpart the amount stays raised, so two 10-byte sends leave 20.
        bufferedHandlers.forEach { it(bufferedAmountBytes) }
        counterpart?.let { peer ->
            peer.deliver(bytes)
            bufferedAmountBytes = (bufferedAmountBytes - bytes.size).coerceAtLeast(0)
            bufferedHandlers.forEach { it(bufferedAmountBytes) }
        }
        return true
    }

    private fun deliver(bytes: ByteArray) {
        messageHandlers.forEach { it(bytes) }
        _received.tryEmit(bytes)
    }

    override fun setOnMessage(handler: (ByteArray) -> Unit) {
        messageHandlers.add(handler)
    }

    override fun setOnBufferedAmountChange(handler: (Long) -> Unit) {
        bufferedHandlers.add(handler)
    }

    override fun close() {
        open = false
    }

    companion object {
        fun pair(a: PeerId, b: PeerId): Pair<LoopbackDataChannelPort, LoopbackDataChannelPort> {
            val first = LoopbackDataChannelPort(a)
            val second = LoopbackDataChannelPort(b)
            first.counterpart = second
            second.counterpart = first
            return first to second
        }
    }
}
