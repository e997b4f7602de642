package jp.talvoza.fsmp.frame

import okio.ByteString.Companion.toByteString

object FsmpFrameEncoder {

    fun bodyHash(payload: ByteArray): String =
        payload.toByteString().sha256().hex()

    fun encode(frame: FsmpFrame): ByteArray {
        val hashBytes = frame.header.bodyHash.encodeToByteArray()
        val size = magic.size + 1 + 1 + 1 + 1 + 8 + 8 + 4 + 2 + hashBytes.size + frame.payload.size
        val out = ByteArray(size)
        var p = 0
        fun wB(v: Int) { out[p++] = v.toByte() }
        fun wI16(v: Int) { wB(v shr 8); wB(v) }
        fun wI32(v: Int) { wB(v shr 24); wB(v shr 16); wB(v shr 8); wB(v) }
        fun wI64(v: Long) { wI32((v shr 32).toInt()); wI32(v.toInt()) }

        for (b in magic) out[p++] = b
        wB(frame.header.versionMajor)
        wB(frame.header.versionMinor)
        wB(frame.header.type.code.toInt())
        wB(frame.header.flags)
        wI64(frame.header.streamId)
        wI64(frame.header.sequence)
        wI32(frame.payload.size)
        wI16(hashBytes.size)
        for (b in hashBytes) out[p++] = b
        for (b in frame.payload) out[p++] = b
        return out
    }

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
