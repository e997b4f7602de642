/*
 * Drives ContentTransferService over two KtorWebRtcFsmpTransport instances joined by an in-memory
 * LoopbackDataChannelPort pair. Frames that one side sends can be read from its port's sentBytes
 * or fed by hand into the other service's handle. Each service gets nowMs, so the tests control
 * time and can check latency feedback. The tests cover a full transfer, hash refusal, ack spacing,
 * budget-limited pumps across several peers, and how acks clear pending sends.
 */
package jp.talvoza.transport

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.session.ContentAck
import jp.talvoza.fsmp.session.ContentTransferMessage
import jp.talvoza.transport.net.ContentTransferService
import jp.talvoza.transport.signaling.WsSignalingClient
import jp.talvoza.transport.webrtc.KtorWebRtcFsmpTransport
import jp.talvoza.transport.webrtc.LoopbackDataChannelPort
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ContentTransferTest {
    private val alice = PeerId("alice")
    private val bob = PeerId("bob")
    /**
     * ignoreUnknownKeys lets a frame be decoded as ChunkWire or as a message even when it carries
     * fields that the class does not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private class Link(
        val aliceT: KtorWebRtcFsmpTransport,
        val bobT: KtorWebRtcFsmpTransport,
        val alicePort: LoopbackDataChannelPort,
        val bobPort: LoopbackDataChannelPort,
    )

    /** Each side's port carries the remote peer's id. */
    private suspend fun link(): Link {
        /**
         * pair(bob, alice) returns alice's end, labelled with bob's id, and bob's end, labelled
         * with alice's id. Each transport's port lambda hands out its end only for the expected
         * remote peer.
         */
        val (alicePort, bobPort) = LoopbackDataChannelPort.pair(bob, alice)
        val aliceT = KtorWebRtcFsmpTransport(alice, WsSignalingClient("127.0.0.1:1", "alice")) { if (it == bob) alicePort else null }
        val bobT = KtorWebRtcFsmpTransport(bob, WsSignalingClient("127.0.0.1:1", "bob")) { if (it == alice) bobPort else null }
        aliceT.connect(bob)
        bobT.connect(alice)
        return Link(aliceT, bobT, alicePort, bobPort)
    }

    @Test
    fun `a pack over 4 MiB arrives verified over the loopback channel`() = runBlocking {
        // The services' coroutines run under their own Job, so cancelling it stops them without
        // cancelling runBlocking.
        val job = Job()
        val scope = CoroutineScope(coroutineContext + job)
        val l = link()
        // A 5 MiB pack is larger than the 4 MiB in-flight cap, so the transfer can finish only if
        // acks free capacity.
        val pack = Random(7).nextBytes(5 * 1024 * 1024)
        val received = CompletableDeferred<Pair<ByteArray, Boolean>>()
        // With 16 KiB chunks the pack splits into 320 chunks, and with ackEveryChunks = 8 bob acks
        // after every 8 of them.
        val sender = ContentTransferService(l.aliceT, scope, chunkSizeBytes = 16 * 1024, ackEveryChunks = 8, nowMs = { 0L })
        val receiver = ContentTransferService(
            l.bobT, scope, chunkSizeBytes = 16 * 1024, ackEveryChunks = 8, nowMs = { 0L },
            onPackReceived = { _, bytes, verified -> received.complete(bytes to verified) },
        )
        sender.start()
        receiver.start()
        // The short delay lets both started services begin before the first frame is sent.
        delay(50)
        try {
            withTimeout(30_000) {
                assertTrue(sender.distribute("p1", pack, listOf(bob)))
                // Stalls at the 4 MiB in-flight cap unless acks release sent bytes.
                while (!received.isCompleted) {
                    sender.pump("p1", 256L * 1024, listOf(bob))
                    delay(5)
                }
            }
        } finally {
            // Cancelling in finally stops the service coroutines even when the timeout or an
            // assertion ends the block.
            job.cancel()
        }
        val (bytes, verified) = received.await()
        assertTrue(verified)
        assertContentEquals(pack, bytes)
    }

    /** Frames alice's service sends for a 7-chunk pack: the advertise, then chunks 0..6. */
    private suspend fun senderFrames(l: Link): List<ByteArray> {
        // The 107-byte pack makes six 16-byte chunks plus one 11-byte chunk. sentBytes therefore
        // holds the advertise frame at index 0, followed by chunk frames.
        val sender = ContentTransferService(l.aliceT, CoroutineScope(EmptyCoroutineContext), chunkSizeBytes = 16, nowMs = { 0L })
        sender.distribute("p", Random(1).nextBytes(7 * 16 - 5), listOf(bob))
        repeat(7) { sender.pump("p", 1, listOf(bob)) } // each pump sends one chunk past the budget
        return l.alicePort.sentBytes
    }

    private fun sentMessages(port: LoopbackDataChannelPort): List<ContentTransferMessage> =
        port.sentBytes.map { json.decodeFromString(ContentTransferMessage.serializer(), it.decodeToString()) }

    @OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
    @Test
    fun `a chunk whose bytes do not match its hash is refused`() = runBlocking {
        val l = link()
        val frames = senderFrames(l)
        val feedback = mutableListOf<Boolean>()
        val receiver = ContentTransferService(l.bobT, this, nowMs = { 0L }, onRouteFeedback = { _, ok, _ -> feedback += ok })
        // The advertise goes first so that bob knows pack "p" and its seven chunks before any
        // chunk arrives.
        receiver.handle(alice, frames[0])
        val wire = json.decodeFromString(ContentTransferService.ChunkWire.serializer(), frames[1].decodeToString())
        // Only the payload is replaced and the hash is kept, so the received bytes no longer match
        // their hash.
        val forged = wire.copy(payloadB64 = Base64.encode(ByteArray(16) { 9 }))
        receiver.handle(alice, json.encodeToString(ContentTransferService.ChunkWire.serializer(), forged).encodeToByteArray())
        // The refused chunk is not stored, so the bitmap stays all false, and the route feedback
        // reports one failure.
        assertEquals(List(7) { false }, receiver.receiver.bitmap("p"))
        assertEquals(listOf(false), feedback)
    }

    @Test
    fun `the receiver acks every ackEveryChunks chunks and on completion`() = runBlocking {
        val l = link()
        val frames = senderFrames(l)
        // With ackEveryChunks = 3 and seven chunks, the counts work out to 0, 3, 6 and 7.
        val receiver = ContentTransferService(l.bobT, this, ackEveryChunks = 3, nowMs = { 0L })
        frames.forEach { receiver.handle(alice, it) }
        val acks = sentMessages(l.bobPort).filterIsInstance<ContentAck>()
        // advertise ack (0), after 3 and 6 chunks, and at completion (7)
        assertEquals(listOf(0, 3, 6, 7), acks.map { a -> a.received.count { it } })
    }

    @Test
    fun `a chunk held back by the budget goes first in the next pump`() = runBlocking {
        val l = link()
        val sender = ContentTransferService(l.aliceT, this, chunkSizeBytes = 16, nowMs = { 0L })
        sender.distribute("p", Random(2).nextBytes(3 * 16), listOf(bob))
        sender.pump("p", 1, listOf(bob))
        // The frame size is measured from the single chunk sent by the first pump.
        val frame = l.alicePort.sentBytes.last().size.toLong()
        // Each pump sends one chunk and holds the next, which no longer fits.
        repeat(3) { sender.pump("p", frame + frame / 2, listOf(bob)) }
        val sent = l.alicePort.sentBytes.drop(1).map { json.decodeFromString(ContentTransferService.ChunkWire.serializer(), it.decodeToString()).index }
        assertEquals(listOf(0, 1, 2, 0), sent)
    }

    @Test
    fun `a chunk held back for one peer leaves later peers their first chunk`() = runBlocking {
        val carol = PeerId("carol")
        // Only alice's sending ends are used, and the receiving halves are discarded.
        val (toBob, _) = LoopbackDataChannelPort.pair(bob, alice)
        val (toCarol, _) = LoopbackDataChannelPort.pair(carol, alice)
        val t = KtorWebRtcFsmpTransport(alice, WsSignalingClient("127.0.0.1:1", "alice")) { mapOf(bob to toBob, carol to toCarol)[it] }
        t.connect(bob)
        t.connect(carol)
        val sender = ContentTransferService(t, this, chunkSizeBytes = 16, nowMs = { 0L })
        sender.distribute("p", Random(2).nextBytes(3 * 16), listOf(bob, carol))
        // One chunk frame is about 140 bytes, so bob's second chunk no longer fits.
        assertEquals(2, sender.pump("p", 200, listOf(bob, carol)))
        assertEquals(2, toCarol.sentBytes.size)
    }

    @Test
    fun `an ack measures the newest send it answers and clears every acked send`() = runBlocking {
        val l = link()
        var clock = 0L
        val latencies = mutableListOf<Double>()
        val sender = ContentTransferService(l.aliceT, this, chunkSizeBytes = 16, nowMs = { clock }, onRouteFeedback = { _, _, ms -> latencies += ms })
        sender.distribute("p", Random(5).nextBytes(3 * 16), listOf(bob))
        // The sends happen at clock 10, 20 and 30. The ack arrives at 100 and covers all three, so
        // the latency is measured from the newest send: 100 - 30 = 70.
        repeat(3) { clock += 10; sender.pump("p", 1, listOf(bob)) }
        clock = 100
        val ack = json.encodeToString(ContentTransferMessage.serializer(), ContentAck("p", "bob", listOf(true, true, true)))
        // The second, identical ack adds no latency, because the first ack already cleared every
        // send it covered.
        repeat(2) { sender.handle(bob, ack.encodeToByteArray()) }
        assertEquals(listOf(70.0), latencies)
    }
}
