/*
 * Pairs a header with its payload bytes; equality, hashing and toString use the array contents,
 * because ByteArray compares by identity.
 */
package jp.talvoza.fsmp.frame

data class FsmpFrame(
    val header: FsmpFrameHeader,
    val payload: ByteArray,
) {
    override fun equals(other: Any?): Boolean =
        other is FsmpFrame && other.header == header && other.payload.contentEquals(payload)

    override fun hashCode(): Int = header.hashCode() * 31 + payload.contentHashCode()

    override fun toString(): String = "FsmpFrame(header=$header, payload=${payload.contentToString()})"
}
