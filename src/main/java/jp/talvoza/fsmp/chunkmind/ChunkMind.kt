/*
 * Builds one tick's chunk transfer candidates from waterline state. Each waterline with a known
 * peer and either pending repairs or a below-target level has its missing or repair-pending chunk
 * indexes scanned, classified and scored by semantic-unit completion and route score. The per-tick
 * cap is applied before congested peers are cut down to repair traffic, so fewer candidates than
 * the cap may be returned.
 */
package jp.talvoza.fsmp.chunkmind

import jp.talvoza.domain.identity.ChunkId
import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.anchor.SemanticUnit
import jp.talvoza.fsmp.pipeline.CandidateSource
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.TransferCandidate
import jp.talvoza.fsmp.pipeline.TransferCandidateKind
import jp.talvoza.fsmp.waterline.WaterlineEvaluator

class ChunkMind(
    private val evaluator: WaterlineEvaluator = WaterlineEvaluator(),
    private val maxCandidatesPerTick: Int = 64
) : CandidateSource {

    override fun generate(context: DecisionContext): List<TransferCandidate> {
        val candidates = mutableListOf<TransferCandidate>()
        // Any peer with a boundary entry counts as congested for the final filter.
        val congestedPeers = context.boundaries.map { it.peerId }.toSet()

        for (waterline in context.waterlineStates) {
            val peer = context.peers.find { it.peerId == waterline.peerId } ?: continue
            val pendingRepairs = context.pendingRepairIndexes[waterline.packId.value] ?: emptySet()
            // With no pending repairs, a waterline at or above its target yields no candidates.
            if (pendingRepairs.isEmpty() && !evaluator.belowTarget(waterline, peer.capabilities.waterlineTarget)) continue

            val unitByChunk = unitIndexByChunk(context.semanticUnits)
            var order = 0
            for (index in 0 until waterline.totalChunks) {
                // Indexes below receivedChunks count as already held unless they are listed for
                // repair; for example, receivedChunks=3 with repairs {1} scans indexes 1, 3, 4 and
                // onward.
                if (waterline.receivedChunks > index && index !in pendingRepairs) continue
                // Once the list is full, this break also stops every later waterline's scan at its
                // first index.
                if (candidates.size >= maxCandidatesPerTick) break
                val chunkId = ChunkId("${waterline.packId.value}:$index")
                val unit = unitByChunk[chunkId]
                val completion = unit?.completion(context.receivedChunkIds) ?: waterline.receivedRatio

                // Repair takes precedence over cache reuse, which takes precedence over saturation
                // (completion ≥ 0.75).
                val kind = when {
                    index in pendingRepairs -> TransferCandidateKind.REPAIR
                    chunkId in context.cachedChunkIds -> TransferCandidateKind.CACHE_REUSE
                    completion >= saturationThreshold -> TransferCandidateKind.SATURATION
                    else -> TransferCandidateKind.NORMAL
                }
                // Priority example: completion 0.4 with a route score of 2.0, clamped to 1.5,
                // gives 0.6 × 1.5 = 0.9.
                candidates += TransferCandidate(
                    candidateId = "c-${waterline.packId.value}-${waterline.peerId.value}-$index-${order++}",
                    kind = kind,
                    packId = waterline.packId.value,
                    chunkId = chunkId,
                    chunkIndex = index,
                    targetPeerId = waterline.peerId,
                    priority = (1.0 - completion) * routeFactor(waterline.peerId, context),
                    sizeBytes = 16 * 1024,
                    semanticUnitId = unit?.unitId,
                    anchorCompletion = completion,
                    usableContribution = 1.0 / (waterline.totalChunks.coerceAtLeast(1)),
                    createdAtMs = context.nowMs
                )
            }
        }

        // Congested peers only receive repair traffic.
        return candidates.filter { it.targetPeerId !in congestedPeers || it.kind == TransferCandidateKind.REPAIR }
    }

    /**
     * Peers without a route score get a neutral factor of 1.0.
     */
    private fun routeFactor(peerId: PeerId, context: DecisionContext): Double =
        context.routeScores[peerId.value]?.coerceIn(0.1, 1.5) ?: 1.0

    private fun unitIndexByChunk(units: List<SemanticUnit>): Map<ChunkId, SemanticUnit> {
        val map = mutableMapOf<ChunkId, SemanticUnit>()
        for (unit in units) {
            // A chunk listed in several units maps to the last unit that lists it.
            for (chunkId in unit.chunkIds) map[chunkId] = unit
        }
        return map
    }

    companion object {
        const val saturationThreshold = 0.75
    }
}
