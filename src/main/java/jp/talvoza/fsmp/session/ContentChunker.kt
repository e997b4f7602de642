package jp.talvoza.fsmp.session

import okio.ByteString.Companion.toByteString

/**
 * Splits a content pack into fixed-size chunks and computes hashes. Pure Kotlin (okio SHA-256).
 *
 * Determinism matters: the same bytes must always yield the same `manifestSha256`.
 */
object ContentChunker {
    fun split(bytes: ByteArray, chunkSizeBytes: Int): List<ByteArray> {
        // Empty input yields one empty chunk rather than none, so every pack has at least one
        // chunk.
        if (bytes.isEmpty()) return listOf(ByteArray(0))
        // Ceiling division: 10 bytes with chunkSizeBytes 4 gives 3 chunks of 4, 4 and 2 bytes.
        val chunks = ArrayList<ByteArray>((bytes.size + chunkSizeBytes - 1) / chunkSizeBytes)
        var off = 0
        while (off < bytes.size) {
            val end = minOf(off + chunkSizeBytes, bytes.size)
            chunks += bytes.copyOfRange(off, end)
            off = end
        }
        return chunks
    }

    /** Lowercase-hex SHA-256 of [bytes] — used for chunk hashes and the manifest hash. */
    fun sha256Of(bytes: ByteArray): String = bytes.toByteString().sha256().hex()

    /** The manifest hash is just sha256 of the manifest bytes. */
    fun manifestSha256Of(bytes: ByteArray): String = sha256Of(bytes)
}
