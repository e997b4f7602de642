package jp.talvoza.fsmp.session

/**
 * Sender-side bookkeeping for one or more packs.
 *
 * The session does NOT compress, encrypt, or authenticate - it only tracks
 * chunk boundaries and peer acknowledgements. The transport hands it
 * [ContentAdvertise] / [ContentAck] messages and asks for the next
 * [ContentChunk] to send.
 */
class ContentSenderSession(
    private val chunkSizeBytes: Int = 65536
) {
    private val packs = mutableMapOf<String, OutboundPack>()
    /**
     * Acks and cursors are kept per pack and peer, so each receiver progresses independently.
     */
    private val ackedIndexes = mutableMapOf<Pair<String, String>, MutableSet<Int>>()
    private val cursor = mutableMapOf<Pair<String, String>, Int>()
    /**
     * Retransmit counts are keyed by pack and chunk index only, so they add up across all peers.
     */
    private val retransmits = mutableMapOf<Pair<String, Int>, Int>()

    /**
     * Register the uncompressed pack bytes for [packId]. Splits the input
     * into chunks of [chunkSizeBytes] and precomputes the chunk hash list.
     * Returns the [ContentAdvertise] to send to receivers.
     */
    fun register(packId: String, bytes: ByteArray): ContentAdvertise {
        val chunks = ContentChunker.split(bytes, chunkSizeBytes)
        val hashes = chunks.map { ContentChunker.sha256Of(it) }
        val advertise = ContentAdvertise(
            packId = packId,
            manifestSha256 = ContentChunker.manifestSha256Of(bytes),
            totalChunks = chunks.size,
            chunkSizeBytes = chunkSizeBytes,
            totalBytes = bytes.size.toLong(),
            chunkSha256List = hashes
        )
        // Re-registering a packId replaces its chunks but keeps earlier acks and cursors.
        packs[packId] = OutboundPack(advertise, chunks)
        return advertise
    }

    fun advertiseFor(packId: String): ContentAdvertise? = packs[packId]?.advertise

    fun packIds(): Set<String> = packs.keys.toSet()

    fun nextChunkFor(peerId: String, packId: String): ContentChunk? {
        val pack = packs[packId] ?: return null
        val key = packId to peerId
        val acked = ackedIndexes.getOrPut(key) { mutableSetOf() }
        // Returns null once every chunk is acked; with zero chunks this also returns before the
        // modulo below.
        if (acked.size >= pack.chunks.size) return null
        val start = cursor[key] ?: 0
        // Visit the peer's unacked chunks in a stable round-robin.
        for (offset in 0 until pack.chunks.size) {
            val idx = (start + offset) % pack.chunks.size
            if (idx !in acked) {
                // Moves past the chunk just returned, so repeated calls without acks cycle; e.g. 4
                // chunks, {1} acked: 0, 2, 3, 0.
                cursor[key] = (idx + 1) % pack.chunks.size
                val chunk = pack.chunks[idx]
                return ContentChunk(
                    packId = packId,
                    index = idx,
                    payload = chunk,
                    sha256 = pack.advertise.chunkSha256List[idx]
                )
            }
        }
        return null
    }

    fun onAck(ack: ContentAck) {
        // Acks are recorded under the peer that sent them.
        val key = ack.packId to ack.senderPeerId
        val acked = ackedIndexes.getOrPut(key) { mutableSetOf() }
        // Acks only add indexes; a false entry never clears an earlier ack.
        ack.received.forEachIndexed { idx, present -> if (present) acked.add(idx) }
    }

    fun noteRetransmit(packId: String, index: Int) {
        val key = packId to index
        retransmits[key] = (retransmits[key] ?: 0) + 1
    }

    fun retransmitCount(packId: String, index: Int): Int = retransmits[packId to index] ?: 0

    fun receivedRatio(peerId: String, packId: String): Double {
        val pack = packs[packId] ?: return 0.0
        val acked = ackedIndexes[packId to peerId] ?: return 0.0
        return acked.size.toDouble() / pack.chunks.size
    }

    /** Chunks the peer has not confirmed. */
    fun missingIndexes(peerId: String, packId: String): Set<Int> {
        val pack = packs[packId] ?: return emptySet()
        // No ack from this peer yet, so every chunk counts as missing.
        val acked = ackedIndexes[packId to peerId] ?: return (0 until pack.chunks.size).toSet()
        return (0 until pack.chunks.size).filter { it !in acked }.toSet()
    }

    fun isCompleteFor(peerId: String, packId: String): Boolean {
        val pack = packs[packId] ?: return false
        val acked = ackedIndexes[packId to peerId] ?: return false
        return acked.size >= pack.chunks.size
    }

    data class OutboundPack(
        val advertise: ContentAdvertise,
        val chunks: List<ByteArray>
    )
}
