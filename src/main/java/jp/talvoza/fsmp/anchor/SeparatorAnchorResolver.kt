package jp.talvoza.fsmp.anchor

import jp.talvoza.domain.identity.ChunkId

/**
 * SeparatorAnchorResolver.
 *
 * Purpose:
 * - detect PROTECTION BOUNDARIES: congestion / weak links / repair waiting
 * - anchor a SEMANTIC UNIT's completion
 *
 * This component only observes protection boundaries and completion.
 */
class SeparatorAnchorResolver(
    private val congestionBufferedBytes: Long = 1_048_576L,
    private val congestionRttMs: Double = 800.0,
    private val weakLinkLossRatio: Double = 0.25,
    private val repairWaitThreshold: Int = 8,
) {
    /** Detect protection boundaries from the latest peer signals. */
    fun detectBoundaries(signals: List<PeerSignal>, nowMs: Long): List<Boundary> {
        // A peer can yield up to three boundaries in one pass, all stamped with the same nowMs.
        val out = mutableListOf<Boundary>()
        for (s in signals) {
            // Either a full buffer or high RTT alone is enough; congestion strength is always 1.0.
            if (s.bufferedAmountBytes >= congestionBufferedBytes || s.rttMs >= congestionRttMs) {
                out += Boundary(BoundaryType.CONGESTION, s.peerId, detectedAtMs = nowMs, severity = 1.0)
            }
            if (s.lossRatio >= weakLinkLossRatio) {
                out += Boundary(BoundaryType.WEAK_LINK, s.peerId, detectedAtMs = nowMs, severity = s.lossRatio.coerceAtMost(1.0))
            }
            if (s.pendingRepairs >= repairWaitThreshold) {
                // Strength is not clamped: 8 pending gives 0.125, while 128 gives 2.0.
                out += Boundary(BoundaryType.REPAIR_WAIT, s.peerId, detectedAtMs = nowMs, severity = (s.pendingRepairs / 64.0))
            }
        }
        return out
    }

    /** Anchor a semantic unit's completion against the received chunk ids. */
    fun anchorCompletion(unit: SemanticUnit, receivedChunkIds: Set<ChunkId>): Double =
        unit.completion(receivedChunkIds)
}
