package jp.talvoza.transport.webrtc

/** 最小の DataChannel 抽象。[RtcChannelPort] で [DataChannelPort] に適合させる。 */
interface RtcChannel {
    val open: Boolean
    /**
     * No change callback exists, so this can only be polled.
     */
    val bufferedAmount: Long
    fun send(bytes: ByteArray): Boolean
    fun onMessage(handler: (ByteArray) -> Unit)
    fun close()
}
