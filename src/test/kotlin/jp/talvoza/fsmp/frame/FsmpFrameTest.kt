/*
 * Checks the FSMP wire frame layer. FsmpFrameEncoder builds and serialises frames, and
 * FsmpFrameDecoder parses them back, reporting failures as an FsmpProtocolException that carries
 * an error code. FsmpFragmenter splits a payload into sequenced frames and picks frames to
 * retransmit. FsmpReassembler rebuilds the payload from frames arriving in any order, and
 * FsmpReplayGuard refuses repeated or too-old sequence numbers.
 */
package jp.talvoza.fsmp.frame

import jp.talvoza.fsmp.FsmpConfiguration
import jp.talvoza.fsmp.error.FsmpErrorCode
import jp.talvoza.fsmp.error.FsmpProtocolException
import org.junit.jupiter.api.Test
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FsmpFrameTest {
    /**
     * Returns the error code from the exception that decode must throw, and fails the test if
     * decode returns normally.
     */
    private fun decodeError(bytes: ByteArray): FsmpErrorCode =
        assertFailsWith<FsmpProtocolException> { FsmpFrameDecoder.decode(bytes) }.error.code

    @Test
    fun `encode then decode round-trips a frame`() {
        // Both long arguments use many distinct byte values, and the frame type is changed, so any
        // header field that is lost or misplaced in encoding shows up.
        val frame = FsmpFrameEncoder.dataFrame(0x0102030405060708L, 0x7fff_0000_1234L, "hello".encodeToByteArray(), 1)
            .let { it.copy(header = it.header.copy(type = FsmpFrameType.REPAIR)) }
        assertEquals(frame, FsmpFrameDecoder.decode(FsmpFrameEncoder.encode(frame)))
    }

    @Test
    fun `decode reports malformed, version and hash errors`() {
        val good = FsmpFrameEncoder.encode(FsmpFrameEncoder.dataFrame(1, 0, ByteArray(10) { it.toByte() }))

        // A frame cut to 20 bytes, one missing its last byte, one with a wrong first byte, and one
        // with 99 at byte 4 are all malformed.
        assertEquals(FsmpErrorCode.FRAME_MALFORMED, decodeError(good.copyOf(20)))
        assertEquals(FsmpErrorCode.FRAME_MALFORMED, decodeError(good.copyOf(good.size - 1)))
        assertEquals(FsmpErrorCode.FRAME_MALFORMED, decodeError(good.copyOf().also { it[0] = 'X'.code.toByte() }))
        assertEquals(FsmpErrorCode.FRAME_MALFORMED, decodeError(good.copyOf().also { it[4] = 99 }))

        // Changing byte 2 or byte 3 is reported as a version mismatch, not as malformed.
        assertEquals(FsmpErrorCode.VERSION_MISMATCH, decodeError(good.copyOf().also { it[2] = 2 }))
        assertEquals(FsmpErrorCode.VERSION_MISMATCH, decodeError(good.copyOf().also { it[3] = 1 }))

        // A changed last byte is caught by the hash check.
        assertEquals(FsmpErrorCode.HASH_VERIFY_FAILED, decodeError(good.copyOf().also { it[it.size - 1] = 0x7f }))
    }

    @Test
    fun `fragments reassemble in any order after a wire round trip`() {
        val payload = Random(7).nextBytes(40_000)
        // 40,000 bytes at this frame size give three frames numbered from 0, and only the last
        // carries the last-fragment flag.
        val frames = FsmpConfiguration.DEFAULT.copy(frameSizeBytes = 16_384).fragmenter().fragment(9, payload)
        assertEquals(listOf(0L, 1L, 2L), frames.map { it.header.sequence })
        assertEquals(listOf(0, 0, FsmpFrameHeader.FLAG_LAST_FRAGMENT), frames.map { it.header.flags })

        val reassembler = FsmpReassembler()
        val wire = frames.map { FsmpFrameDecoder.decode(FsmpFrameEncoder.encode(it)) }
        // accept returns true only for the frame that completes the payload, and until then
        // assembled stays null.
        assertFalse(reassembler.accept(wire[2]))
        assertFalse(reassembler.accept(wire[0]))
        assertNull(reassembler.assembled())
        // isDuplicate reports a sequence that was already accepted.
        assertTrue(reassembler.isDuplicate(0))
        assertTrue(reassembler.accept(wire[1]))
        assertContentEquals(payload, reassembler.assembled())

        val empty = FsmpReassembler()
        // An empty payload still yields one frame, which completes at once with empty content.
        assertTrue(empty.accept(FsmpFragmenter().fragment(1, ByteArray(0)).single()))
        assertContentEquals(ByteArray(0), empty.assembled())
    }

    @Test
    fun `retransmit keeps only frames under the attempt limit`() {
        val frames = FsmpFragmenter(frameSizeBytes = 4, retransmitMax = 2).fragment(1, ByteArray(12))
        // 12 bytes in 4-byte frames gives three. Sequence 0 has used both attempts and is dropped,
        // while 1 with one attempt and 2 with none recorded are kept.
        val kept = FsmpFragmenter(frameSizeBytes = 4, retransmitMax = 2).retransmitFrames(frames, mapOf(0L to 2, 1L to 1))
        assertEquals(listOf(1L, 2L), kept.map { it.header.sequence })
    }

    @Test
    fun `replay guard refuses repeats and sequences below the window`() {
        val guard = FsmpReplayGuard(window = 256)
        // With a window of 256, accepting 1,000 makes 745 the lowest sequence still allowed, so
        // 744 is refused. isReplay records the sequence it checks, so a second check of 745
        // reports a replay.
        assertTrue(guard.accept(5))
        assertFalse(guard.accept(5))
        assertTrue(guard.accept(1_000))
        assertFalse(guard.accept(744))
        assertFalse(guard.isReplay(745))
        assertTrue(guard.isReplay(745))
    }
}
