/*
 * Adapts a native peer connection to RtcPeer, which the platform builds in a fixed order: create
 * this object, hand its observer to the factory, then call attach. Until attach, state reports
 * "new", and the offer, answer and data-channel methods throw on the null connection. The observer
 * forwards ICE candidates, connection states and remote data channels to whichever handler was
 * last registered for each, and drops them while none is set. The signalling methods wait on each
 * native step in turn and return SDP text to send to the remote side.
 */
package jp.talvoza.transport.webrtc.jvm

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription

import jp.talvoza.transport.webrtc.RtcChannel
import jp.talvoza.transport.webrtc.RtcPeer

/** [RtcPeer] adapter wrapping an onvoid-webrtc [RTCPeerConnection]. */
internal class OnVoidRtcPeer : RtcPeer {

    private var connection: RTCPeerConnection? = null
    private var iceHandler: ((String, String, Int) -> Unit)? = null
    private var stateHandler: ((String) -> Unit)? = null
    private var dataChannelHandler: ((RtcChannel) -> Unit)? = null

    /** observer the platform passes to createPeerConnection, then attaches its connection */
    val observer: PeerConnectionObserver = object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) {
            // A candidate without an sdpMid is reported under mid "0".
            iceHandler?.invoke(candidate.sdp, candidate.sdpMid ?: "0", candidate.sdpMLineIndex)
        }
        override fun onConnectionChange(newState: RTCPeerConnectionState) {
            // Lowercasing the enum name turns CONNECTED into "connected", the same form the state
            // property returns.
            stateHandler?.invoke(newState.name.lowercase())
        }
        override fun onDataChannel(dataChannel: RTCDataChannel) {
            // Channels opened by the remote side get the same wrapper as locally created ones.
            dataChannelHandler?.invoke(OnVoidRtcChannel(dataChannel))
        }
    }

    fun attach(connection: RTCPeerConnection) { this.connection = connection }

    override val state: String get() = connection?.connectionState?.name?.lowercase() ?: "new"

    override suspend fun createDataChannel(label: String): RtcChannel =
        OnVoidRtcChannel(connection!!.createDataChannel(label, RTCDataChannelInit()))

    override fun onDataChannel(handler: (RtcChannel) -> Unit) { dataChannelHandler = handler }

    override suspend fun createOffer(): String {
        val pc = connection!!
        val offer = pc.createOfferFuture().get()
        // The offer becomes the local description before its SDP is returned; in WebRTC this is
        // what starts ICE gathering, which then feeds onIceCandidate.
        pc.setLocalDescription(offer).get()
        return offer.sdp
    }

    override suspend fun acceptOffer(offerSdp: String): String {
        val pc = connection!!
        // The remote offer has to be applied before an answer can be created, and that answer then
        // becomes the local description.
        pc.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, offerSdp)).get()
        val answer = pc.createAnswerFuture().get()
        pc.setLocalDescription(answer).get()
        return answer.sdp
    }

    override suspend fun acceptAnswer(answerSdp: String) {
        connection!!
            .setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, answerSdp)).get()
    }

    override fun onIceCandidate(handler: (String, String, Int) -> Unit) { iceHandler = handler }

    override fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        runCatching {
            connection!!.addIceCandidate(
                RTCIceCandidate(sdpMid, sdpMLineIndex, candidate, "")
            )
        }
    }

    override fun onStateChange(handler: (String) -> Unit) { stateHandler = handler }

    override fun close() { runCatching { connection?.close() } }
}
