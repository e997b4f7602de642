/*
 * Scores candidates from their type and round-trip time and ranks them with the highest score
 * first.
 */
package jp.talvoza.transport.webrtc

class CandidateObservationMapper(
    private val localityBias: Double = 1.0,
) {
    fun map(observation: CandidateObservation): CandidateScore {
        val typeBase = when (observation.type) {
            CandidateType.HOST -> 1.0
            CandidateType.SRFLX -> 0.6
            CandidateType.RELAY -> 0.2
        }
        // The penalty grows by the full score per second of RTT. For example, SRFLX at 250 ms
        // gives 1.0 * 0.6 * 0.75 = 0.45. At 1000 ms or more the score is 0, and a negative RTT is
        // clamped to no penalty.
        val rttPenalty = (observation.rttMs / 1000.0).coerceIn(0.0, 1.0)
        val score = localityBias * typeBase * (1.0 - rttPenalty)
        return CandidateScore(observation.candidate, observation.type, score)
    }

    fun rank(observations: List<CandidateObservation>): List<CandidateScore> =
        observations.map(::map).sortedByDescending { it.score }
}
