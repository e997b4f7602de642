/*
 * Keeps one FSMP DataChannel session per peer. connect builds the session from a factory-made port
 * and feeds buffered-amount changes to the backpressure controller. send checks that controller
 * before writing, and received bytes and state changes come out as shared flows. One state field
 * serves all targets, so it shows the result of the latest connect or close.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.transport.api.FsmpTransport
import jp.talvoza.transport.api.FsmpTransportEvent
import jp.talvoza.transport.api.FsmpTransportState
import jp.talvoza.transport.signaling.SignalingClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter

/**
 * FSMP DataChannel セッション/バックプレッシャーと SignalingClient を束ねるトランスポート。
 */
class KtorWebRtcFsmpTransport(
    override val peerId: PeerId,
    private val signaling: SignalingClient,
    private val backpressure: DataChannelBackpressureController = DataChannelBackpressureController(),
    private val channelFactory: (PeerId) -> DataChannelPort?,
) : FsmpTransport {
    private val channels = mutableMapOf<PeerId, FsmpDataChannelSession>()
    private val _events = MutableSharedFlow<FsmpTransportEvent>(extraBufferCapacity = 64)
    private val _incoming = MutableSharedFlow<Pair<PeerId, ByteArray>>(extraBufferCapacity = 256)

    override var state: FsmpTransportState = FsmpTransportState.IDLE
        private set

    override val events: SharedFlow<FsmpTransportEvent> = _events
    override val incoming: SharedFlow<Pair<PeerId, ByteArray>> = _incoming

    override suspend fun connect(target: PeerId) {
        state = FsmpTransportState.CONNECTING
        // A null port ends the attempt as FAILED, with no session stored and no event emitted.
        val port = channelFactory(target) ?: run {
            state = FsmpTransportState.FAILED
            return
        }
        // Each received frame is pushed with tryEmit, which never suspends; once a subscriber's
        // 256-slot buffer is full, the pair is dropped.
        val session = FsmpDataChannelSession(port) { from, bytes ->
            _incoming.tryEmit(from to bytes)
        }
        session.attach()
        port.setOnBufferedAmountChange { buffered ->
            backpressure.onBufferedAmountChange(target, buffered)
        }
        channels[target] = session
        state = FsmpTransportState.CONNECTED
        _events.tryEmit(FsmpTransportEvent.StateChanged(target, state))
    }

    override suspend fun disconnect(target: PeerId) {
        // The CLOSED event is emitted even when no session existed for the target.
        channels.remove(target)?.close()
        _events.tryEmit(FsmpTransportEvent.StateChanged(target, FsmpTransportState.CLOSED))
    }

    @Suppress("TooGenericExceptionCaught")
    override suspend fun send(target: PeerId, bytes: ByteArray): Boolean {
        val session = channels[target] ?: return false
        // An exception from either the backpressure check or the session send becomes a paused
        // Backpressure event and a false result.
        return try {
            backpressure.beforeSend(target, bytes)
            session.send(bytes)
        } catch (e: Exception) {
            _events.tryEmit(FsmpTransportEvent.Backpressure(target, paused = true))
            false
        }
    }

    override fun onAcked(target: PeerId, ackedBytes: Long) = backpressure.onAck(target, ackedBytes)

    override suspend fun close() {
        channels.values.forEach { it.close() }
        channels.clear()
        state = FsmpTransportState.CLOSED
        signaling.close()
    }

    /**
     * frameEvents keeps only frames of at least 4 bytes: a 3-byte frame is dropped and a 4-byte
     * frame passes.
     */
    companion object {
        /** 4 バイト未満のフレームを除外する。 */
        fun frameEvents(incoming: Flow<Pair<PeerId, ByteArray>>): Flow<Pair<PeerId, ByteArray>> =
            incoming.filter { it.second.size >= 4 }
    }
}
