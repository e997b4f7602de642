package jp.talvoza.fsmp.bottompool

import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.pipeline.ScoredCandidate
import jp.talvoza.fsmp.pipeline.SelectionPolicy
import jp.talvoza.fsmp.pipeline.TransferCandidateKind

/**
 * BottomPool — low-priority area for large chunks.
 *
 * As a [SelectionPolicy], it defers large candidates (up to [capacityChunks]) and
 * removes them from the ranking; deferred repair candidates still pass through,
 * tagged as deferred.
 */
class BottomPool(
    private val capacityChunks: Int = 256,
    /** A chunk at or above this size is treated as a large, deferrable chunk. */
    private val largeChunkBytes: Int = 1_048_576,
) : SelectionPolicy {
    override val name: String = "bottom-pool"

    /** Deferred candidate ids. */
    private val deferred = LinkedHashSet<String>()

    /**
     * The deferred set persists across calls, so an id stays deferred until it reappears below
     * largeChunkBytes or restore() is called.
     */
    override fun apply(scored: List<ScoredCandidate>, context: DecisionContext): List<ScoredCandidate> {
        // Defer the large chunks.
        for (sc in scored) {
            if (isLowPriority(sc)) {
                // Once capacityChunks ids are held, further large candidates are not deferred and
                // stay in the ranking.
                if (deferred.size < capacityChunks) deferred.add(sc.candidate.candidateId)
            } else {
                // A non-low-priority task clears the deferral, allowing resume.
                deferred.remove(sc.candidate.candidateId)
            }
        }
        // Deferred candidates are dropped unless they are REPAIR, which pass through tagged
        // "bottom-pool(deferred)".
        return scored
            .filter { it.candidate.candidateId !in deferred || it.candidate.kind == TransferCandidateKind.REPAIR }
            .map { if (it.candidate.candidateId in deferred) it.copy(reason = "bottom-pool(deferred)") else it }
    }

    /** Whether [sc] is a low-priority, deferrable large chunk. */
    fun isLowPriority(sc: ScoredCandidate): Boolean =
        sc.candidate.sizeBytes >= largeChunkBytes

    /** Whether [candidateId] is currently deferred. */
    fun isDeferred(candidateId: String): Boolean = candidateId in deferred

    /** Number of currently deferred chunks. */
    fun deferredCount(): Int = deferred.size

    /** Explicitly restore a deferred chunk to resumable status. */
    fun restore(candidateId: String) {
        deferred.remove(candidateId)
    }
}
