package jp.talvoza.transport.mesh

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.transport.api.FsmpTransport
import jp.talvoza.transport.api.FsmpTransportEvent
import jp.talvoza.transport.api.FsmpTransportState
import jp.talvoza.transport.signaling.AnswerSignal
import jp.talvoza.transport.signaling.IceCandidateSignal
import jp.talvoza.transport.signaling.OfferSignal
import jp.talvoza.transport.signaling.PeerJoinSignal
import jp.talvoza.transport.signaling.SignalingClient
import jp.talvoza.transport.signaling.SignalingEnvelope
import jp.talvoza.transport.webrtc.DataChannelBackpressureController
import jp.talvoza.transport.webrtc.DataChannelPort
import jp.talvoza.transport.webrtc.RtcChannelPort
import jp.talvoza.transport.webrtc.RtcPeer
import jp.talvoza.transport.webrtc.RtcPlatform
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.time.TimeSource

/**
 * An [FsmpTransport] built as a full mesh of WebRTC DataChannels negotiated over a signaling
 * channel.
 *
 * For each remote peer it maintains one [RtcPeer]. The lexicographically smaller [PeerId] of a pair
 * initiates (creates the data channel and offer); the other side accepts. After the offer/answer
 * and ICE candidates flow over the [SignalingClient], application traffic ([send]/[incoming])
 * moves directly over the DataChannel.
 *
 * Peers discover each other via `peer-joined` messages, and [knownPeers] reflects the live roster.
 */
class WebRtcMeshTransport(
    override val peerId: PeerId,
    private val signaling: SignalingClient,
    private val rtcPlatform: RtcPlatform,
    private val scope: CoroutineScope,
    private val backpressure: DataChannelBackpressureController = DataChannelBackpressureController(),
    private val handshakeTimeoutMs: Long = 20_000,
) : FsmpTransport {

    private val json = Json { ignoreUnknownKeys = true }
    private val sessions = mutableMapOf<PeerId, MeshSession>()
    private val mutex = Mutex()
    private val knownPeers = mutableSetOf<PeerId>()

    /**
     * tryEmit drops a message when a subscriber's 256-slot buffer is full, and also when nobody is
     * collecting.
     */
    private val _incoming = MutableSharedFlow<Pair<PeerId, ByteArray>>(extraBufferCapacity = 256)
    private val _events = MutableSharedFlow<FsmpTransportEvent>(extraBufferCapacity = 128)
    private val envelopes = MutableSharedFlow<SignalingEnvelope>(extraBufferCapacity = 128)
    private var currentState: FsmpTransportState = FsmpTransportState.IDLE

    override val state: FsmpTransportState get() = currentState
    override val events: SharedFlow<FsmpTransportEvent> = _events
    override val incoming: SharedFlow<Pair<PeerId, ByteArray>> = _incoming

    /** Peers currently known to be in the org, tracked via `peer-joined` and `peer-left` signals. */
    val roster: Set<PeerId> get() = knownPeers.toSet()

    /**
     * Connect to the signaling channel, join the org, and start routing.
     * This must be called before [connect].
     */
    suspend fun start() {
        currentState = FsmpTransportState.CONNECTING
        signaling.connect()
        val joinPayload = json.encodeToString(
            PeerJoinSignal(peerId = peerId.value, capabilitiesJson = "{}", roomId = signaling.roomId),
        )
        signaling.send(SignalingEnvelope(TYPE_JOIN, peerId.value, null, 0L, 0L, joinPayload))
        // Envelopes are handled one at a time, in arrival order. One that fails, such as a payload
        // that does not decode, is dropped and the loop goes on. The handler subscribes before the
        // relay below starts, so the roster that answers the join is not lost before it listens.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { envelopes.collect { runCatching { onEnvelope(it) } } }
        scope.launch { signaling.incoming.collect { envelopes.emit(it) } }
        currentState = FsmpTransportState.CONNECTED
        _events.tryEmit(FsmpTransportEvent.StateChanged(peerId, currentState))
    }

    private suspend fun onEnvelope(env: SignalingEnvelope) {
        val from = PeerId(env.senderPeerId)
        when (env.type) {
            TYPE_PEER_JOINED -> {
                // add returns false for a peer already on the roster, so a repeated peer-joined
                // neither re-emits the event nor starts a second handshake. Our own join echo is
                // ignored.
                if (from != peerId && knownPeers.add(from)) {
                    _events.tryEmit(FsmpTransportEvent.StateChanged(from, FsmpTransportState.CONNECTED))
                    // Launched rather than awaited because connect waits for the answer, and that
                    // answer arrives through this same envelope loop. Awaiting here would stall
                    // the loop until the handshake timed out.
                    if (initiatorBetween(peerId, from)) scope.launch { connect(from) }
                }
            }
            TYPE_PEER_LEFT -> {
                // Leaving also tears down the session, so a rejoin starts a fresh handshake.
                knownPeers.remove(from)
                disconnect(from)
            }
            TYPE_OFFER -> {
                val offer = json.decodeFromString<OfferSignal>(env.payloadJson)
                acceptSession(from, offer)
            }
            TYPE_ANSWER -> {
                val answer = json.decodeFromString<AnswerSignal>(env.payloadJson)
                // An answer from a peer with no session is ignored.
                session(from)?.let {
                    it.peer.acceptAnswer(answer.sdp)
                    it.remoteDescriptionSet = true
                    flushPendingIce(it)
                    it.pending?.complete(Unit)
                }
            }
            TYPE_ICE -> {
                val ice = json.decodeFromString<IceCandidateSignal>(env.payloadJson)
                session(from)?.let { s ->
                    if (s.remoteDescriptionSet) {
                        runCatching { s.peer.addIceCandidate(ice.candidate, ice.sdpMid, ice.sdpMLineIndex) }
                    } else {
                        s.pendingIce += ice
                    }
                }
            }
        }
    }

    /** Apply ICE candidates received before the remote description was set. */
    private fun flushPendingIce(session: MeshSession) {
        // Copy and clear before applying, so each buffered candidate is applied once. runCatching
        // lets a bad candidate fail without dropping the rest.
        val buffered = session.pendingIce.toList()
        session.pendingIce.clear()
        for (ice in buffered) {
            runCatching { session.peer.addIceCandidate(ice.candidate, ice.sdpMid, ice.sdpMLineIndex) }
        }
    }

    /**
     * Only the peer whose id sorts lower sends the offer, so two peers never both offer to each
     * other. For ids "a" and "b", only "a" initiates.
     */
    private fun initiatorBetween(a: PeerId, b: PeerId): Boolean = a.value < b.value

    private suspend fun session(remote: PeerId): MeshSession? = mutex.withLock { sessions[remote] }

    override suspend fun connect(target: PeerId) {
        if (target == peerId) return
        mutex.withLock {
            // Returning here only leaves the lock. A second caller for the same target still falls
            // through and waits on the existing session's handshake.
            if (sessions.containsKey(target)) return@withLock
            val peer = rtcPlatform.createPeer()
            val session = MeshSession(target, peer)
            session.pending = CompletableDeferred()
            sessions[target] = session
            wireSession(session, true)
            // Initiator creates the DataChannel and the offer.
            val sessionId = "fsmp-" + peerId.value + "-" + target.value
            val channel = peer.createDataChannel(sessionId)
            session.port = RtcChannelPort(target, channel).also { port ->
                port.setOnMessage { bytes -> _incoming.tryEmit(target to bytes) }
                port.setOnBufferedAmountChange { amount ->
                    backpressure.onBufferedAmountChange(target, amount)
                }
            }
            val offerSdp = peer.createOffer()
            sendSignal(target, TYPE_OFFER, json.encodeToString(OfferSignal(sessionId = sessionId, sdp = offerSdp)))
        }
        // Wait for the answer, then for the data channel to open, each bounded by the handshake timeout.
        val s = session(target) ?: return
        // The two waits have separate limits, so the worst case is about twice handshakeTimeoutMs:
        // 40 s with the default. A timeout closes the session, so a later connect starts afresh,
        // and throws out of connect.
        try {
            withTimeout(handshakeTimeoutMs) { s.pending?.await() }
            // Polls every 20 ms because the open state is only readable as a flag.
            withTimeout(handshakeTimeoutMs) { while (s.port?.open != true) delay(20) }
        } catch (e: TimeoutCancellationException) {
            disconnect(target)
            throw e
        }
        _events.tryEmit(FsmpTransportEvent.StateChanged(target, FsmpTransportState.CONNECTED))
    }

    private suspend fun acceptSession(remote: PeerId, offer: OfferSignal) {
        mutex.withLock {
            // An offer for an existing session reuses its peer. Otherwise a responder session is
            // created and wired before the offer is applied.
            val session = sessions[remote] ?: MeshSession(remote, rtcPlatform.createPeer()).also {
                it.pending = CompletableDeferred()
                sessions[remote] = it
                wireSession(it, false)
            }
            val answerSdp = session.peer.acceptOffer(offer.sdp)
            session.remoteDescriptionSet = true
            flushPendingIce(session)
            sendSignal(remote, TYPE_ANSWER, json.encodeToString(AnswerSignal(sessionId = offer.sessionId, sdp = answerSdp)))
            // Completes the responder's deferred, which nothing in this class awaits on that side.
            session.pending?.complete(Unit)
        }
        _events.tryEmit(FsmpTransportEvent.StateChanged(remote, FsmpTransportState.CONNECTED))
    }

    private fun wireSession(session: MeshSession, initiator: Boolean) {
        if (!initiator) {
            // Responder waits for the DataChannel the initiator created.
            session.peer.onDataChannel { channel ->
                session.port = RtcChannelPort(session.remote, channel).also { port ->
                    port.setOnMessage { bytes -> _incoming.tryEmit(session.remote to bytes) }
                    port.setOnBufferedAmountChange { amount ->
                        backpressure.onBufferedAmountChange(session.remote, amount)
                    }
                }
            }
        }
        session.peer.onIceCandidate { candidate, sdpMid, mLine ->
            scope.launch {
                sendSignal(
                    session.remote,
                    TYPE_ICE,
                    json.encodeToString(IceCandidateSignal("fsmp", candidate, sdpMid, mLine)),
                )
            }
        }
        session.peer.onStateChange { s ->
            if (s == "failed" || s == "closed") {
                _events.tryEmit(FsmpTransportEvent.StateChanged(session.remote, FsmpTransportState.FAILED))
            }
        }
    }

    private suspend fun sendSignal(target: PeerId, type: String, payloadJson: String) {
        signaling.send(SignalingEnvelope(type, peerId.value, target.value, 0L, 0L, payloadJson))
    }

    override suspend fun disconnect(target: PeerId) {
        mutex.withLock {
            // The session is removed under the lock, so later send calls return false instead of
            // using a closed port.
            sessions.remove(target)?.let {
                it.port?.close()
                it.peer.close()
            }
        }
        // CLOSED is emitted even when no session existed for the target.
        _events.tryEmit(FsmpTransportEvent.StateChanged(target, FsmpTransportState.CLOSED))
    }

    override suspend fun send(target: PeerId, bytes: ByteArray): Boolean {
        val s = session(target) ?: return false
        val port = s.port ?: return false
        if (!port.open) return false
        // This measures time spent in beforeSend and port.send, not a network round trip.
        val start = TimeSource.Monotonic.markNow()
        val ok = try {
            backpressure.beforeSend(target, bytes)
            port.send(bytes)
        } catch (_: Exception) {
            _events.tryEmit(FsmpTransportEvent.Backpressure(target, true))
            false
        }
        val rttMs = start.elapsedNow().inWholeMilliseconds.toDouble()
        _events.tryEmit(FsmpTransportEvent.RouteFeedbackSignal(target, ok, rttMs))
        return ok
    }

    override fun onAcked(target: PeerId, ackedBytes: Long) = backpressure.onAck(target, ackedBytes)

    override suspend fun close() {
        mutex.withLock {
            sessions.values.forEach {
                it.port?.close()
                it.peer.close()
            }
            sessions.clear()
        }
        currentState = FsmpTransportState.CLOSED
        signaling.close()
    }

    private class MeshSession(
        val remote: PeerId,
        val peer: RtcPeer,
        var port: DataChannelPort? = null,
        var pending: CompletableDeferred<Unit>? = null,
        var remoteDescriptionSet: Boolean = false,
    ) {
        val pendingIce = mutableListOf<IceCandidateSignal>()
    }

    companion object {
        // Signaling message types.
        const val TYPE_JOIN = "join"
        const val TYPE_PEER_JOINED = "peer-joined"
        const val TYPE_PEER_LEFT = "peer-left"
        const val TYPE_OFFER = "offer"
        const val TYPE_ANSWER = "answer"
        const val TYPE_ICE = "ice"
    }
}
