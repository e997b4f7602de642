/*
 * Serializable answer for a session carrying its SDP text, where accepted defaults to true.
 */
package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

@Serializable
data class AnswerSignal(
    val sessionId: String,
    val sdp: String,
    val accepted: Boolean = true,
)
