// Stand-in for nabu's io.ipfs.multihash.Multihash (not served by any registry reached here):
// only the members that NabuBlockStoreAdapter calls. A hash type plus its digest bytes, equal by both.
package io.ipfs.multihash

class Multihash(val type: Type, private val hash: ByteArray) {
    /**
     * Only sha2_256 here; the library's Type lists many more.
     */
    enum class Type(val code: Int) { sha2_256(0x12) }

    override fun equals(other: Any?): Boolean =
        other is Multihash && other.type == type && other.hash.contentEquals(hash)

    override fun hashCode(): Int = 31 * type.hashCode() + hash.contentHashCode()
}
