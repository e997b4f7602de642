package jp.talvoza.storage

/**
 * Deletes every chunk in [allKnownHashes] that is not in [referencedHashes] (by hex key in
 * [ChunkStore]) and returns how many were deleted.
 */
object ChunkGarbageCollector {
    suspend fun prune(
        store: ChunkStore,
        allKnownHashes: Collection<String>,
        referencedHashes: Set<String>,
    ): Int {
        var deleted = 0
        for (h in allKnownHashes) {
            // Counts every unreferenced hash, even one the store never held; a hash listed twice
            // counts twice.
            if (h !in referencedHashes) {
                store.deleteChunk(h)
                deleted++
            }
        }
        return deleted
    }
}
