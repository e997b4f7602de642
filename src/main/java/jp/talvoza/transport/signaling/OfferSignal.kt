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
