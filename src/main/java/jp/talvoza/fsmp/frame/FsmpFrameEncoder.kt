/*
 * Builds DATA frames and serialises any frame into the byte layout that FsmpFrameDecoder reads.
 * The body hash travels as hex text so the receiver can recompute it and compare.
 */
package jp.talvoza.fsmp.frame

import okio.ByteString.Companion.toByteString

object FsmpFrameEncoder {

    /**
     * SHA-256 of the payload, rendered by okio as 64 lowercase hex characters.
     */
    fun bodyHash(payload: ByteArray): String =
        payload.toByteString().sha256().hex()

    fun encode(frame: FsmpFrame): ByteArray {
        val hashBytes = frame.header.bodyHash.encodeToByteArray()
        // The fixed part is 28 bytes (magic 2, four one-byte fields, two longs, the int length and
        // the short hash length); with a 64-character hash and a 10-byte payload the total is 102.
        val size = magic.size + 1 + 1 + 1 + 1 + 8 + 8 + 4 + 2 + hashBytes.size + frame.payload.size
        val out = ByteArray(size)
        var p = 0
        // toByte keeps only the low 8 bits, so each shift emits the next big-endian byte.
        fun writeByte(v: Int) { out[p++] = v.toByte() }
        fun writeShort(v: Int) { writeByte(v shr 8); writeByte(v) }
        fun writeInt(v: Int) { writeByte(v shr 24); writeByte(v shr 16); writeByte(v shr 8); writeByte(v) }
        fun writeLong(v: Long) { writeInt((v shr 32).toInt()); writeInt(v.toInt()) }

        for (b in magic) out[p++] = b
        writeByte(frame.header.versionMajor)
        writeByte(frame.header.versionMinor)
        writeByte(frame.header.type.code.toInt())
        writeByte(frame.header.flags)
        writeLong(frame.header.streamId)
        writeLong(frame.header.sequence)
        writeInt(frame.payload.size)
        writeShort(hashBytes.size)
        for (b in hashBytes) out[p++] = b
        for (b in frame.payload) out[p++] = b
        return out
    }

    /**
     * The version fields take their 1.0 defaults, and payloadLength and bodyHash are derived from
     * the payload, so they always match it.
     */
    fun dataFrame(streamId: Long, sequence: Long, payload: ByteArray, flags: Int = 0): FsmpFrame =
        FsmpFrame(
            header = FsmpFrameHeader(
                type = FsmpFrameType.DATA,
                flags = flags,
                streamId = streamId,
                sequence = sequence,
                payloadLength = payload.size,
                bodyHash = bodyHash(payload),
            ),
            payload = payload,
        )

    private val magic = byteArrayOf('F'.code.toByte(), 'S'.code.toByte())
}
