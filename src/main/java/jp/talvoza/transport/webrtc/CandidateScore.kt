/*
 * The result of scoring one candidate; a higher score ranks earlier.
 */
package jp.talvoza.transport.webrtc

data class CandidateScore(
    val candidate: String,
    val type: CandidateType,
    val score: Double,
)
