/*
 * Holds one candidate string with its type and round-trip time in milliseconds.
 */
package jp.talvoza.transport.webrtc

data class CandidateObservation(
    val candidate: String,
    val type: CandidateType,
    val rttMs: Double,
)
