/*
 * Builds RouteFeedback records sent from "self" to a given peer under one stream id.
 */
package jp.talvoza.transport.webrtc

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.message.RouteFeedback

/**
 * ルートの成功/失敗やスコアを [RouteFeedback] に変換する。
 */
class RouteFeedbackEmitter(
    private val streamId: String = "route",
) {
    /**
     * fromPeerId is always "self".
     */
    fun feedback(peerId: PeerId, success: Boolean, rttMs: Double, kind: String): RouteFeedback = RouteFeedback(
        streamId = streamId,
        fromPeerId = "self",
        toPeerId = peerId.value,
        success = success,
        rttMs = rttMs,
        kind = kind,
    )

    /**
     * Uses only the first score as rttMs, or 0.0 when the list is empty; the result is always a
     * successful ROUTE_SCORE entry.
     */
    fun fromScores(peerId: PeerId, scores: List<CandidateScore>): RouteFeedback {
        val top = scores.firstOrNull()
        return RouteFeedback(
            streamId = streamId,
            fromPeerId = "self",
            toPeerId = peerId.value,
            success = true,
            rttMs = top?.score ?: 0.0,
            kind = "ROUTE_SCORE",
        )
    }
}
