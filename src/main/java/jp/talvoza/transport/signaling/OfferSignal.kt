package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

/**
 * Offer message carrying the session id, the SDP string and the data
 * channel label as a typed payload.
 */
@Serializable
data class OfferSignal(
    val sessionId: String,
    val sdp: String,
    val dataChannelLabel: String = "fsmp",
)

/**
 * Returns a copy of [envelope] with its type set to "offer".
 */
fun OfferSignal.wrapIn(envelope: SignalingEnvelope): SignalingEnvelope =
    envelope.copy(type = "offer")
