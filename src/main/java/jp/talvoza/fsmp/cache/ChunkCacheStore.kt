package jp.talvoza.fsmp.cache

import jp.talvoza.domain.identity.ChunkId

/**
 * ChunkCacheStore — in-memory chunk cache that avoids unnecessary chunk reload
 * (once an identical ChunkId+hash is present, reuse it instead of pulling again).
 */
class ChunkCacheStore(
    /** Bounded capacity (oldest evicted first). */
    private val maxEntries: Int = 1024,
) {
    private val entries = LinkedHashMap<ChunkId, CachedChunk>()

    fun put(chunk: CachedChunk) {
        // Removing first moves a re-put id to the newest position, because plain insertion order
        // is not changed by overwriting an existing key.
        entries.remove(chunk.chunkId)
        entries[chunk.chunkId] = chunk
        trim()
    }

    fun get(chunkId: ChunkId): CachedChunk? = entries[chunkId]

    /**
     * Prefer reuse: return the cached chunk only if the hash matches.
     * Mismatch means the content is not reusable and must be re-fetched.
     */
    fun reuse(chunkId: ChunkId, expectedHash: String): CachedChunk? {
        val c = entries[chunkId] ?: return null
        // A hash mismatch returns null but leaves the stale entry cached.
        return if (c.hash == expectedHash) c else null
    }

    fun size(): Int = entries.size

    private fun trim() {
        val it = entries.entries.iterator()
        // Iteration runs oldest-first and stops once size is back at maxEntries.
        while (entries.size > maxEntries && it.hasNext()) {
            it.next()
            it.remove()
        }
    }
}
