// Stand-in for nabu's org.peergos.blockstore.RamBlockstore (not served by any registry reached here):
// only the members that NabuBlockStoreAdapter calls. Blocks are kept in memory under the CIDv1 of
// their SHA-256.
package org.peergos.blockstore

import io.ipfs.cid.Cid
import io.ipfs.multihash.Multihash
import java.security.MessageDigest
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class RamBlockstore {
    private val blocks = ConcurrentHashMap<Cid, ByteArray>()

    fun put(block: ByteArray, codec: Cid.Codec): CompletableFuture<Cid> {
        val digest = MessageDigest.getInstance("SHA-256").digest(block)
        val cid = Cid.build(1, codec, Multihash(Multihash.Type.sha2_256, digest))
        blocks[cid] = block.copyOf()
        return CompletableFuture.completedFuture(cid)
    }

    fun get(cid: Cid): CompletableFuture<Optional<ByteArray>> =
        CompletableFuture.completedFuture(Optional.ofNullable(blocks[cid]?.copyOf()))
}
