/*
 * Parses one big-endian wire frame in the layout FsmpFrameEncoder writes: two magic bytes,
 * version, type, flags, stream id, sequence, payload length, hash length, the hash text and then
 * the payload. Checks run in this order: size and magic, length bounds, truncation, type, version,
 * and last the SHA-256 body hash. Each failure raises FsmpProtocolException with FRAME_MALFORMED,
 * VERSION_MISMATCH or HASH_VERIFY_FAILED.
 */
package jp.talvoza.fsmp.frame

import jp.talvoza.fsmp.error.FsmpError
import jp.talvoza.fsmp.error.FsmpErrorCode
import jp.talvoza.fsmp.error.FsmpProtocolException

object FsmpFrameDecoder {

    fun decode(bytes: ByteArray, maxPayload: Int = 16 * 1024 * 1024): FsmpFrame {
        if (bytes.size < 30) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.FRAME_MALFORMED, "short header ${bytes.size}"))
        }
        var p = 0
        // Masking with 0xff turns the signed byte into 0 to 255, so the shifted reads below build
        // unsigned fields.
        fun readByte(): Int { val v = bytes[p].toInt() and 0xff; p++; return v }
        fun readShort(): Int = (readByte() shl 8) or readByte()
        fun readInt(): Int = (readByte() shl 24) or (readByte() shl 16) or (readByte() shl 8) or readByte()
        fun readLong(): Long {
            val hi = readInt().toLong() shl 32
            // The low half is masked so that a negative int does not sign-extend over the high 32
            // bits.
            val lo = readInt().toLong() and 0xffffffffL
            return hi or lo
        }

        if (readByte() != 'F'.code || readByte() != 'S'.code) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.FRAME_MALFORMED, "bad magic"))
        }
        val major = readByte()
        val minor = readByte()
        val typeCode = readByte()
        val flags = readByte()
        val streamId = readLong()
        val sequence = readLong()
        val length = readInt()
        val hashLen = readShort()

        // Bounds are checked before any copy, so a huge declared length cannot force a large
        // allocation; the default cap is 16 MiB.
        if (length < 0 || length > maxPayload) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.FRAME_MALFORMED, "payload length $length"))
        }
        // Guarantees that both copyOfRange calls below stay inside the array.
        if (hashLen < 0 || p + hashLen + length > bytes.size) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.FRAME_MALFORMED, "truncated frame"))
        }

        val type = FsmpFrameType.fromCode(typeCode.toByte())
            ?: throw FsmpProtocolException(FsmpError(FsmpErrorCode.FRAME_MALFORMED, "unknown type $typeCode"))
        val hash = bytes.copyOfRange(p, p + hashLen).decodeToString()
        p += hashLen
        val payload = bytes.copyOfRange(p, p + length)

        val header = FsmpFrameHeader(
            versionMajor = major,
            versionMinor = minor,
            type = type,
            flags = flags,
            streamId = streamId,
            sequence = sequence,
            payloadLength = length,
            bodyHash = hash,
        )
        // Accepts only major 1 with minor 0 or lower: v1.0 passes, while v1.1 and v2.0 are
        // rejected.
        if (!header.isCompatible(1, 0)) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.VERSION_MISMATCH, "v$major.$minor"))
        }
        if (FsmpFrameEncoder.bodyHash(payload) != hash) {
            throw FsmpProtocolException(FsmpError(FsmpErrorCode.HASH_VERIFY_FAILED, "body hash mismatch"))
        }
        return FsmpFrame(header, payload)
    }
}
