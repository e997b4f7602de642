package jp.talvoza.contentstore.jvm

import io.ipfs.cid.Cid
import io.ipfs.multihash.Multihash
import jp.talvoza.contentstore.BlockStore
import jp.talvoza.contentstore.ContentBlock
import org.peergos.blockstore.RamBlockstore
import java.util.concurrent.TimeUnit

/**
 * JVM adapter exposing a Nabu [RamBlockstore] through the content-addressed [BlockStore] interface.
 *
 * `put(ContentBlock)` stores the raw bytes and fails with an `IllegalStateException` when the multihash
 * computed by the backing store does not match the block's claimed CID. `get(cid)` looks the block up by
 * its sha2-256 multihash and returns `null` when it is absent.
 */
class NabuBlockStoreAdapter(private val backing: RamBlockstore = RamBlockstore()) : BlockStore {

    /** Rebuild a Nabu [Multihash] (sha2-256) from our lowercase-hex digest. */
    private fun nabuMultihash(hex: String): Multihash = Multihash(Multihash.Type.sha2_256, hex.hexToBytes())

    /**
     * CIDv1 with the Raw codec, matching how put stores blocks, so a get finds blocks this adapter
     * wrote.
     */
    private fun nabuCid(hex: String): Cid =
        Cid.build(1, Cid.Codec.Raw, nabuMultihash(hex))

    override suspend fun put(block: ContentBlock) {
        // Blocks the caller for up to 30 seconds; a slower backing store raises TimeoutException
        // instead of completing the put.
        val stored = backing.put(block.bytes, Cid.Codec.Raw).get(30, TimeUnit.SECONDS)
        // Integrity fail-closed: the backing store hashes the bytes itself; if the digest the caller
        // advertised does not match the bytes actually stored, refuse rather than trust the claim.
        if (stored.bareMultihash() != nabuMultihash(block.cid.hashHex)) {
            throw IllegalStateException("cid mismatch after put")
        }
    }

    override suspend fun get(cid: jp.talvoza.contentstore.Cid): ContentBlock? {
        // An absent block comes back as an empty Optional; it maps to null, so a miss returns null
        // rather than throwing.
        val bytes = backing.get(nabuCid(cid.hashHex)).get(30, TimeUnit.SECONDS).orElse(null) ?: return null
        return ContentBlock(cid, bytes)
    }
}

/**
 * Two hex chars per byte, e.g. "0aff" gives [0x0a, 0xff]; with an odd length the last char is
 * dropped.
 */
internal fun String.hexToBytes(): ByteArray = ByteArray(length / 2) { i ->
    ((Character.digit(this[2 * i], 16) shl 4) + Character.digit(this[2 * i + 1], 16)).toByte()
}
