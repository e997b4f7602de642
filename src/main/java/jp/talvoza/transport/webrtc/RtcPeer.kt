package jp.talvoza.transport.webrtc

/**
 * WebRTC ピア接続の抽象。
 */
interface RtcPeer {
    suspend fun createDataChannel(label: String): RtcChannel

    /** 相手が DataChannel を開いたときに呼ばれる。 */
    fun onDataChannel(handler: (RtcChannel) -> Unit)

    /**
     * The offer goes to the remote acceptOffer, whose returned answer is applied here with
     * acceptAnswer.
     */
    suspend fun createOffer(): String

    /** Remote offer を適用して answer SDP を返す。 */
    suspend fun acceptOffer(offerSdp: String): String

    suspend fun acceptAnswer(answerSdp: String)
    /**
     * The three values reported here match the parameters addIceCandidate takes on the other peer.
     */
    fun onIceCandidate(handler: (candidate: String, sdpMid: String, sdpMLineIndex: Int) -> Unit)
    fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int)

    /** 接続状態の変化を報告する。 */
    fun onStateChange(handler: (state: String) -> Unit)

    /** 同期的に接続を閉じる。 */
    fun close()

    /** この peer の現在の接続状態。 */
    val state: String
}
