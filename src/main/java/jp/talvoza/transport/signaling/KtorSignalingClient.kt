package jp.talvoza.transport.signaling

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * [SignalingClient] implementation that carries envelopes over a transport
 * supplied by the caller.
 *
 * To keep this client transport-agnostic the caller passes a [transmit]
 * lambda that takes a raw byte array to send. Inbound relay traffic is fed
 * back into this client via [receive].
 *
 * Wire format:
 *
 *     type|senderPeerId|targetPeerId|nonce, a zero byte, then payloadJson
 *
 * A missing target peer id is written as "*".
 *
 * Pure envelope helpers are exposed at the companion so callers can parse
 * without instantiating a client.
 */
class KtorSignalingClient(
    val endpointUrl: String,
    val selfPeerId: String,
    private val transmit: suspend (ByteArray) -> Unit,
    override val roomId: String = "default",
) : SignalingClient {

    private val _incoming = MutableSharedFlow<SignalingEnvelope>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    override val incoming: SharedFlow<SignalingEnvelope> = _incoming

    private val _outgoing = MutableSharedFlow<SignalingEnvelope>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )

    override var connected: Boolean = false
        private set

    override suspend fun connect() {
        // The transport is owned by the caller; we simply mark
        // ourselves connected.
        connected = true
    }

    override suspend fun send(envelope: SignalingEnvelope) {
        // Observers get the envelope before it is transmitted; if a subscriber lags past the
        // 64-slot buffer, this suspends and delays transmission.
        _outgoing.emit(envelope)
        transmit(envelopePayload(envelope))
    }

    override suspend fun close() {
        connected = false
    }

    /**
     * Exposes the outbound envelopes for observers.
     */
    override fun outgoing(): SharedFlow<SignalingEnvelope> = _outgoing

    /**
     * Called by the parent for each inbound relay frame. Parses the
     * envelope and forwards it to [incoming] (only if [SignalingEnvelope.isFor]
     * matches the local peer id).
     */
    suspend fun receive(bytes: ByteArray) {
        // Malformed frames and frames rejected by isFor are dropped without error.
        val envelope = parseEnvelope(bytes) ?: return
        if (!envelope.isFor(selfPeerId)) return
        _incoming.emit(envelope)
    }

    companion object {
        /**
         * Encodes [envelope] into the wire-format byte array.
         */
        fun envelopePayload(envelope: SignalingEnvelope): ByteArray {
            val target = envelope.targetPeerId ?: "*"
            val header = listOf(
                envelope.type,
                envelope.senderPeerId,
                target,
                envelope.nonce.toString(),
            ).joinToString("|")
            val headerBytes = header.encodeToByteArray()
            // Example: type "offer", sender "a", no target, nonce 7 gives the header
            // "offer|a|*|7", then one zero byte, then the payload JSON.
            return headerBytes + 0.toByte() + envelope.payloadJson.encodeToByteArray()
        }

        /**
         * Decodes the wire-format byte array. Returns null on any parse
         * failure (no terminator, wrong field count, non-numeric nonce).
         */
        fun parseEnvelope(bytes: ByteArray): SignalingEnvelope? {
            // Only the first zero byte splits header from payload, so the payload may itself
            // contain zero bytes but header fields may not.
            val sep = indexOf(bytes, 0)
            if (sep < 0) return null
            val headerStr = bytes.copyOfRange(0, sep).decodeToString()
            val parts = headerStr.split("|")
            // Fields are not escaped, so a type or peer id containing "|" yields more than four
            // parts and the frame is dropped as unparseable.
            if (parts.size != 4) return null
            val nonce = parts[3].toLongOrNull() ?: return null
            val payloadBytes = bytes.copyOfRange(sep + 1, bytes.size)
            val payload = payloadBytes.decodeToString()
            // A target peer id that is literally "*" comes back as null, the same as when no
            // target was set.
            return SignalingEnvelope(
                type = parts[0],
                senderPeerId = parts[1],
                targetPeerId = parts[2].takeIf { it != "*" },
                nonce = nonce,
                timestampMs = 0L,
                payloadJson = payload,
            )
        }

        private fun indexOf(bytes: ByteArray, b: Byte): Int {
            for (i in bytes.indices) {
                if (bytes[i] == b) return i
            }
            return -1
        }
    }
}
