package jp.talvoza.fsmp.session

import org.junit.jupiter.api.Test
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContentSessionTest {
    private val bytes = Random(1).nextBytes(10_000)

    @Test
    fun `sender chunks reach the receiver, are acked, and assemble verified`() {
        val sender = ContentSenderSession(chunkSizeBytes = 4_096)
        val receiver = ContentReceiverSession()
        val advertise = sender.register("p", bytes)
        assertEquals(3, advertise.totalChunks)
        assertTrue(receiver.onAdvertise(advertise))

        // A first chunk is acked, so the sender only offers the two others afterwards.
        assertEquals(ChunkVerifyResult.STORED, receiver.onChunk(sender.nextChunkFor("bob", "p")!!))
        sender.onAck(ContentAck("p", "bob", receiver.bitmap("p")!!))
        assertEquals(setOf(1, 2), sender.missingIndexes("bob", "p"))
        assertEquals(setOf(0, 1, 2), sender.missingIndexes("carol", "p"))

        repeat(2) {
            assertEquals(ChunkVerifyResult.STORED, receiver.onChunk(sender.nextChunkFor("bob", "p")!!))
            sender.onAck(ContentAck("p", "bob", receiver.bitmap("p")!!))
        }
        assertTrue(receiver.isComplete("p"))
        assertTrue(sender.isCompleteFor("bob", "p"))
        assertNull(sender.nextChunkFor("bob", "p"))
        assertFalse(sender.isCompleteFor("carol", "p"))

        val assembled = assertNotNull(receiver.assemble("p"))
        assertTrue(assembled.manifestVerified)
        assertContentEquals(bytes, assembled.bytes)
    }

    @Test
    fun `sender cycles over unacked chunks only`() {
        val sender = ContentSenderSession(chunkSizeBytes = 2_500)
        sender.register("p", bytes)
        sender.onAck(ContentAck("p", "bob", listOf(false, true, false, false)))
        assertEquals(listOf(0, 2, 3, 0), List(4) { sender.nextChunkFor("bob", "p")!!.index })
        assertEquals(0.25, sender.receivedRatio("bob", "p"))
    }

    @Test
    fun `receiver rejects bad chunks and conflicting advertises`() {
        val advertise = ContentSenderSession(chunkSizeBytes = 4_096).register("p", bytes)
        val receiver = ContentReceiverSession()
        assertFalse(receiver.onAdvertise(advertise.copy(totalChunks = 2)))
        assertTrue(receiver.onAdvertise(advertise))
        assertFalse(receiver.onAdvertise(advertise.copy(manifestSha256 = "0".repeat(64))))

        val payload = bytes.copyOfRange(0, 4_096)
        val tampered = payload.copyOf().also { it[0] = (it[0] + 1).toByte() }
        val ownHash = ContentChunker.sha256Of(tampered)
        assertEquals(ChunkVerifyResult.REJECTED_HASH_MISMATCH, receiver.onChunk(ContentChunk("p", 0, tampered, advertise.chunkSha256List[0])))
        // Self-consistent but not what the advertise promised.
        assertEquals(ChunkVerifyResult.REJECTED_HASH_MISMATCH, receiver.onChunk(ContentChunk("p", 0, tampered, ownHash)))
        assertEquals(ChunkVerifyResult.REJECTED_UNKNOWN_PACK, receiver.onChunk(ContentChunk("q", 0, payload, advertise.chunkSha256List[0])))
        assertEquals(ChunkVerifyResult.REJECTED_INDEX_OUT_OF_RANGE, receiver.onChunk(ContentChunk("p", 3, payload, advertise.chunkSha256List[0])))
        assertEquals(ChunkVerifyResult.STORED, receiver.onChunk(ContentChunk("p", 0, payload, advertise.chunkSha256List[0])))
        assertEquals(ChunkVerifyResult.DUPLICATE, receiver.onChunk(ContentChunk("p", 0, payload, advertise.chunkSha256List[0])))
        assertNull(receiver.assemble("p"))
    }

    @Test
    fun `assembly flags a manifest mismatch and refuses a wrong total size`() {
        val sender = ContentSenderSession(chunkSizeBytes = 4_096)
        val real = sender.register("p", bytes)
        val chunks = List(3) { sender.nextChunkFor("bob", "p")!! }
        fun receive(advertise: ContentAdvertise): ContentReceiverSession = ContentReceiverSession().apply {
            assertTrue(onAdvertise(advertise))
            chunks.forEach { assertEquals(ChunkVerifyResult.STORED, onChunk(it)) }
        }
        val wrongManifest = receive(real.copy(manifestSha256 = "0".repeat(64))).assemble("p")
        assertFalse(assertNotNull(wrongManifest).manifestVerified)
        assertContentEquals(bytes, wrongManifest.bytes)

        val wrongSize = receive(real.copy(totalBytes = 9_999))
        assertTrue(wrongSize.isComplete("p"))
        assertNull(wrongSize.assemble("p"))
    }
}
