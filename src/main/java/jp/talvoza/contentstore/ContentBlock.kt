/*
 * Pairs a CID with its bytes. Equality and hashing compare the array contents, so separate arrays
 * with equal bytes match.
 */
package jp.talvoza.contentstore

/** CID とバイト列の組からなるブロック。 */
class ContentBlock(val cid: Cid, val bytes: ByteArray) {
    override fun equals(other: Any?): Boolean =
        other is ContentBlock && cid == other.cid && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = cid.hashCode() * 31 + bytes.contentHashCode()

    override fun toString(): String = "ContentBlock($cid, ${bytes.size}B)"
}
