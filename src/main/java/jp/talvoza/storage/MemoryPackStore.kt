/*
 * Keeps packs in an in-memory map; a put replaces any earlier pack, and a get returns a copy.
 */
package jp.talvoza.storage

class MemoryPackStore : PackStore {
    private val packs = mutableMapOf<String, ByteArray>()

    override suspend fun putPack(packId: String, container: ByteArray) {
        packs[packId] = container
    }

    override suspend fun getPack(packId: String): ByteArray? = packs[packId]?.copyOf()
}
