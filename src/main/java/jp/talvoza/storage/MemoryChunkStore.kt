/*
 * Holds chunks in an in-memory map, charging each put to an optional quota and crediting it back
 * on replace or delete.
 */
package jp.talvoza.storage

class MemoryChunkStore(
    private val quota: StorageQuota? = null,
) : ChunkStore {
    private val chunks = mutableMapOf<String, ByteArray>()

    override suspend fun putChunk(hashHex: String, bytes: ByteArray) {
        // The new size is reserved before any replaced entry is released, so overwriting a
        // 100-byte chunk needs 100 free bytes.
        if (quota != null && !quota.tryReserve(bytes.size.toLong())) {
            error("storage quota exceeded")
        }
        val replaced = chunks.put(hashHex, bytes)
        if (replaced != null) {
            quota?.release(replaced.size.toLong())
        }
    }

    override suspend fun getChunk(hashHex: String): ByteArray? = chunks[hashHex]?.copyOf()

    override suspend fun deleteChunk(hashHex: String) {
        val removed = chunks.remove(hashHex)
        if (removed != null) {
            quota?.release(removed.size.toLong())
        }
    }
}
