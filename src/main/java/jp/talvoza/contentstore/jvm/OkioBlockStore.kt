package jp.talvoza.contentstore.jvm

import java.util.UUID
import jp.talvoza.contentstore.BlockStore
import jp.talvoza.contentstore.Cid
import jp.talvoza.contentstore.ContentAddresser
import jp.talvoza.contentstore.ContentBlock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import okio.use

/**
 * On-disk [BlockStore] backed directly by Okio.
 *
 * Blocks are stored as flat files in a sharded directory layout (`<first two hex chars>/<full hex>`) so
 * a single dir never holds millions of entries. Integrity is asserted on both sides:
 *  - **on `put`**, the block's declared CID MUST equal the CID recomputed from its bytes (a caller
 *    cannot poison the store under a false address);
 *  - **on `get`**, the bytes read back MUST still hash to the requested CID (silent on-disk corruption or
 *    tampering fails closed with an `IllegalStateException` rather than returning a bogus block).
 *
 * A block whose file already exists is not rewritten.
 */
class OkioBlockStore(
    private val root: String,
    private val fs: FileSystem = FileSystem.SYSTEM,
) : BlockStore {

    /**
     * Shards by the first two hex chars, e.g. hash "ab12…" is stored at "<root>/ab/ab12…".
     */
    private fun pathFor(cid: Cid): Path {
        val hex = cid.hashHex
        return "$root/${hex.take(2)}/$hex".toPath()
    }

    override suspend fun put(block: ContentBlock) {
        // Checked before anything touches disk, so a mismatched block leaves no directory or file
        // behind.
        check(ContentAddresser.cidOf(block.bytes) == block.cid) { "block content does not match cid" }
        val target = pathFor(block.cid)
        // Never null, because the path always has the shard directory above the file; this is a
        // no-op when the directory exists.
        fs.createDirectories(target.parent!!)
        // Same CID means same bytes, so an existing file already holds this content. The bytes
        // go to a file of this put's own first and are moved into place whole, so an interrupted
        // write never leaves a truncated block at the final path.
        if (!fs.exists(target)) {
            val partial = "$target.${UUID.randomUUID()}.tmp".toPath()
            try {
                fs.sink(partial).buffer().use { it.write(block.bytes) }
                fs.atomicMove(partial, target)
            } finally {
                fs.delete(partial, mustExist = false)
            }
        }
    }

    override suspend fun get(cid: Cid): ContentBlock? {
        val source = pathFor(cid)
        if (!fs.exists(source)) return null
        // Reads the whole file into memory before verifying it.
        val bytes = fs.source(source).buffer().use { it.readByteArray() }
        check(ContentAddresser.cidOf(bytes) == cid) { "stored block failed verification: $cid" }
        return ContentBlock(cid, bytes)
    }
}
