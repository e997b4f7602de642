/*
 * Adapts an RtcChannel to DataChannelPort by forwarding each property read and call straight to
 * the wrapped channel.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId

/** [RtcChannel] を FSMP セッションの [DataChannelPort] として結合するブリッジ。 */
internal class RtcChannelPort(
    override val peerId: PeerId,
    private val channel: RtcChannel,
) : DataChannelPort {
    /**
     * Read on every access, so callers see the channel's current value rather than a snapshot.
     */
    override val bufferedAmountBytes: Long get() = channel.bufferedAmount
    override val open: Boolean get() = channel.open

    override fun send(bytes: ByteArray): Boolean = channel.send(bytes)

    override fun setOnMessage(handler: (ByteArray) -> Unit) {
        channel.onMessage(handler)
    }

    // RtcChannel には bufferedAmount の変化通知が無いため、ハンドラは登録しない。
    override fun setOnBufferedAmountChange(handler: (Long) -> Unit) { /* no-op for minimal channel */ }

    override fun close() = channel.close()
}
