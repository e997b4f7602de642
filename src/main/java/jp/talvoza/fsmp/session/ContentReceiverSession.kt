/*
 * Collects content packs on the receiving side: an advertise registers a pack under its packId,
 * each chunk is checked against that advertise and stored by index, and assemble joins the chunks
 * in index order. Chunks for a pack with no advertise are rejected. bitmap and receivedRatio
 * report progress from the stored indexes.
 */
package jp.talvoza.fsmp.session

/**
 * Pure receiver-side chunk store + manifest check. Not thread-safe.
 *
 * Lifecycle: [onAdvertise] -> [onChunk]* -> [assemble]. Bytes live in memory here.
 */
class ContentReceiverSession {
    private class IncomingPack(
        var advertise: ContentAdvertise? = null,
        val chunks: HashMap<Int, ByteArray> = HashMap(),
    )

    private val incoming = mutableMapOf<String, IncomingPack>()

    /**
     * If we already have an advertise for the same packId, an advertise with a different
     * manifestSha256 must be rejected. Returns true if accepted.
     */
    fun onAdvertise(advertise: ContentAdvertise): Boolean {
        /**
         * Checked before registering, so a chunk index in range is always a valid index into the
         * hash list.
         */
        if (advertise.chunkSha256List.size != advertise.totalChunks) return false
        /**
         * assemble builds one ByteArray, so the advertised size must fit an Int.
         */
        if (advertise.totalBytes !in 0L..Int.MAX_VALUE.toLong()) return false
        val existing = incoming[advertise.packId]?.advertise
        if (existing != null) {
            // A repeat with the same manifest hash is accepted but keeps the first advertise.
            return existing.manifestSha256 == advertise.manifestSha256
        }
        incoming[advertise.packId] = IncomingPack(advertise = advertise)
        return true
    }

    fun onChunk(chunk: ContentChunk): ChunkVerifyResult {
        val pack = incoming[chunk.packId] ?: return ChunkVerifyResult.REJECTED_UNKNOWN_PACK
        val adv = pack.advertise ?: return ChunkVerifyResult.REJECTED_UNKNOWN_PACK
        if (chunk.index !in 0 until adv.totalChunks) return ChunkVerifyResult.REJECTED_INDEX_OUT_OF_RANGE

        // Integrity is checked against the advertise's per-chunk hash, not only the chunk's own
        // self-reported hash.
        val computed = ContentChunker.sha256Of(chunk.payload)
        if (computed != chunk.sha256 || computed != adv.chunkSha256List.getOrNull(chunk.index)) {
            return ChunkVerifyResult.REJECTED_HASH_MISMATCH
        }
        // Checked after hashing, so a corrupt resend of a stored index reports a hash mismatch.
        if (pack.chunks.containsKey(chunk.index)) return ChunkVerifyResult.DUPLICATE
        pack.chunks[chunk.index] = chunk.payload
        return ChunkVerifyResult.STORED
    }

    fun bitmap(packId: String): List<Boolean>? {
        val pack = incoming[packId] ?: return null
        val adv = pack.advertise ?: return null
        return List(adv.totalChunks) { pack.chunks.containsKey(it) }
    }

    fun receivedRatio(packId: String): Double {
        val pack = incoming[packId] ?: return 0.0
        val adv = pack.advertise ?: return 0.0
        // For example, 3 of 4 chunks stored gives 0.75.
        return pack.chunks.size.toDouble() / adv.totalChunks.toDouble()
    }

    fun isComplete(packId: String): Boolean = receivedRatio(packId) >= 1.0

    fun assemble(packId: String): AssembledContent? {
        val pack = incoming[packId] ?: return null
        val adv = pack.advertise ?: return null
        // Keys are unique and within range, so a full count means every index exists and getValue
        // cannot throw.
        if (pack.chunks.size < adv.totalChunks) return null
        var received = 0L
        for (i in 0 until adv.totalChunks) {
            received += pack.chunks.getValue(i).size
        }
        // Chunks of 4, 4 and 2 bytes give 10, which must equal totalBytes.
        if (received != adv.totalBytes || received > Int.MAX_VALUE) return null
        val total = received.toInt()
        val out = ByteArray(total)
        var pos = 0
        for (i in 0 until adv.totalChunks) {
            val part = pack.chunks.getValue(i)
            part.copyInto(out, pos)
            pos += part.size
        }
        // A manifest mismatch still returns the bytes, flagged for the caller.
        val manifestMatches = ContentChunker.manifestSha256Of(out) == adv.manifestSha256
        return AssembledContent(out, adv.manifestSha256, manifestMatches)
    }
}
