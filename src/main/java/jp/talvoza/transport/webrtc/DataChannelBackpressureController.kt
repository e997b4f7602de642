/*
 * Tracks send pressure per peer. A peer is paused when its channel's buffered amount reaches the
 * high watermark and resumes at the low watermark. beforeSend rejects sends to paused peers, and
 * sends that would push unacknowledged bytes past the cap. beforeSend adds to the in-flight count
 * and onAck subtracts from it, so every send needs matching acks. State lives in plain mutable
 * collections with no locking.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.error.FsmpError
import jp.talvoza.fsmp.error.FsmpErrorCode
import jp.talvoza.fsmp.error.FsmpProtocolException

class DataChannelBackpressureController(
    private val highWatermarkBytes: Long = 1L * 1024 * 1024,
    private val lowWatermarkBytes: Long = 512L * 1024,
    private val maxInFlightBytes: Long = 4L * 1024 * 1024,
    private val perPeerBandwidthKbps: Int = 512,
) {
    private val pausedPeers = mutableSetOf<PeerId>()
    private val inFlight = mutableMapOf<PeerId, Long>()

    fun isPaused(peerId: PeerId): Boolean = peerId in pausedPeers

    fun onBufferedAmountChange(peerId: PeerId, bufferedAmount: Long) {
        // Between the two watermarks the pause state is left unchanged, which gives hysteresis.
        if (bufferedAmount >= highWatermarkBytes) pausedPeers += peerId
        else if (bufferedAmount <= lowWatermarkBytes) pausedPeers -= peerId
    }

    fun beforeSend(peerId: PeerId, bytes: ByteArray) {
        if (peerId in pausedPeers) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.BUDGET_EXCEEDED, "backpressure paused for ${peerId.value}"))
        }
        val current = inFlight[peerId] ?: 0L
        if (current + bytes.size > maxInFlightBytes) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.BUDGET_EXCEEDED, "in-flight budget exceeded for ${peerId.value}"))
        }
        inFlight[peerId] = current + bytes.size
    }

    fun onAck(peerId: PeerId, ackedBytes: Long) {
        val current = inFlight[peerId] ?: 0L
        inFlight[peerId] = (current - ackedBytes).coerceAtLeast(0L)
    }

    /**
     * With the default 512 kbps: 512 * 1024 / 8 = 65536 bytes.
     */
    fun budgetPerTickBytes(): Long = (perPeerBandwidthKbps * 1024L) / 8L

    fun inFlightBytes(peerId: PeerId): Long = inFlight[peerId] ?: 0L
}
