@file:JvmName("OfferSignalKt")

package jp.talvoza.transport.signaling

/**
 * Returns a copy of [envelope] with its type set to "offer".
 */
fun OfferSignal.wrapIn(envelope: SignalingEnvelope): SignalingEnvelope =
    envelope.copy(type = "offer")
