/*
 * Holds the fields of one frame header. The version defaults to 1.0, and flags is a bitmask in
 * which the value 1 marks a stream's final fragment.
 */
package jp.talvoza.fsmp.frame

data class FsmpFrameHeader(
    val versionMajor: Int = 1,
    val versionMinor: Int = 0,
    val type: FsmpFrameType = FsmpFrameType.DATA,
    val flags: Int = 0,
    val streamId: Long = 0,
    val sequence: Long = 0,
    val payloadLength: Int = 0,
    val bodyHash: String = "",
) {
    companion object {
        const val FLAG_LAST_FRAGMENT = 1
    }

    fun isCompatible(major: Int, minor: Int): Boolean =
        versionMajor == major && versionMinor <= minor
}
