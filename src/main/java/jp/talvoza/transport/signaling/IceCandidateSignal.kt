/*
 * Serializable ICE candidate tied to a session, with the media section id and m-line index it
 * applies to.
 */
package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

@Serializable
data class IceCandidateSignal(
    val sessionId: String,
    val candidate: String,
    val sdpMid: String,
    val sdpMLineIndex: Int,
)
