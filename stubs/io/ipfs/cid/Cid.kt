// Stand-in for nabu's io.ipfs.cid.Cid (not served by any registry reached here): only the members
// that NabuBlockStoreAdapter calls. A CID is its version, its codec and the multihash of the content.
package io.ipfs.cid

import io.ipfs.multihash.Multihash

data class Cid(val version: Long, val codec: Codec, private val multihash: Multihash) {
    /**
     * Only Raw here; the library's Codec lists many more.
     */
    enum class Codec(val type: Long) { Raw(0x55) }

    fun bareMultihash(): Multihash = multihash

    companion object {
        fun build(version: Long, codec: Codec, hash: Multihash): Cid = Cid(version, codec, hash)
    }
}
