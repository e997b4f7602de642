package jp.talvoza.storage

/**
 * Chunk repository keyed by the hex string of the chunk hash.
 */
interface ChunkStore {
    suspend fun putChunk(hashHex: String, bytes: ByteArray)
    /**
     * Returns null when nothing is stored under hashHex.
     */
    suspend fun getChunk(hashHex: String): ByteArray?
    suspend fun deleteChunk(hashHex: String)
}
