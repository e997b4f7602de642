/*
 * Hashes chunks to lowercase-hex SHA-256 strings through HashingService, one per chunk, in input
 * order.
 */
package jp.talvoza.crypto

/** Chunk-level SHA-256 hashing. */
object ChunkHasher {
    fun hashChunk(data: ByteArray): String = HashingService.sha256Hex(data)
    fun hashChunks(chunks: List<ByteArray>): List<String> = chunks.map { hashChunk(it) }
}
