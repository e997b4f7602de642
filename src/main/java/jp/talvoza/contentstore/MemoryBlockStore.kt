/*
 * Holds blocks in an in-memory map keyed by CID. Putting a block whose CID already exists replaces
 * the earlier block.
 */
package jp.talvoza.contentstore

class MemoryBlockStore : BlockStore {
    private val blocks = mutableMapOf<Cid, ContentBlock>()

    override suspend fun put(block: ContentBlock) { blocks[block.cid] = block }

    override suspend fun get(cid: Cid): ContentBlock? = blocks[cid]

    fun size(): Int = blocks.size
}
