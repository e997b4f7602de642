/*
 * Starts a WsSignalingServer on a port picked by the system and connects WsSignalingClient
 * instances to it. Each test runs its steps under a 15-second timeout and stops the server in
 * finally. The tests check join and leave notices, relay to a named peer, a very long envelope and
 * reconnection under the same id. Two more tests drive WebRtcMeshTransport with RTC peers that
 * never answer and TcpSignalingClient against a plain ServerSocket.
 */
package jp.talvoza.transport

import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import jp.talvoza.domain.identity.PeerId
import jp.talvoza.transport.mesh.WebRtcMeshTransport
import jp.talvoza.transport.signaling.KtorSignalingClient
import jp.talvoza.transport.signaling.PeerJoinSignal
import jp.talvoza.transport.signaling.SignalingEnvelope
import jp.talvoza.transport.signaling.TcpSignalingClient
import jp.talvoza.transport.signaling.WsSignalingClient
import jp.talvoza.transport.signaling.server.WsSignalingServer
import jp.talvoza.transport.webrtc.RtcChannel
import jp.talvoza.transport.webrtc.RtcPeer
import jp.talvoza.transport.webrtc.RtcPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SignalingTest {

    /**
     * The join envelope has type TYPE_JOIN and a PeerJoinSignal JSON payload that names the peer
     * and the room. Its nonce and timestamp are fixed.
     */
    private fun join(peer: String, room: String) = SignalingEnvelope(
        type = WsSignalingServer.TYPE_JOIN,
        senderPeerId = peer,
        nonce = 1,
        timestampMs = 0,
        payloadJson = Json.encodeToString(PeerJoinSignal.serializer(), PeerJoinSignal(peerId = peer, roomId = room)),
    )

    @Test
    fun `two clients join, see each other, relay to a target and see the leave`() = runBlocking {
        // Port 0 lets the system pick a free port, and actualPort reports the one that was bound,
        // which must not be 0.
        val server = WsSignalingServer(0)
        server.start()
        try {
            val port = server.actualPort()
            assertNotEquals(0, port)
            val endpoint = "ws://127.0.0.1:$port/ws"
            val alice = WsSignalingClient(endpoint, "alice", "room-1")
            val bob = WsSignalingClient(endpoint, "bob", "room-1")
            withTimeout(15_000) {
                alice.connect()
                alice.send(join("alice", "room-1"))
                bob.connect()
                bob.send(join("bob", "room-1"))
                assertTrue(alice.connected && bob.connected)

                // Each client receives the other's TYPE_PEER_JOINED with the joiner as sender,
                // even alice, who joined first.
                alice.incoming.first { it.type == WsSignalingServer.TYPE_PEER_JOINED && it.senderPeerId == "bob" }
                bob.incoming.first { it.type == WsSignalingServer.TYPE_PEER_JOINED && it.senderPeerId == "alice" }

                // An envelope addressed to bob reaches bob with its sender and payload unchanged.
                alice.send(SignalingEnvelope("offer", "alice", "bob", 2, 0, """{"sdp":"x"}"""))
                val offer = bob.incoming.first { it.type == "offer" }
                assertEquals("alice", offer.senderPeerId)
                assertEquals("""{"sdp":"x"}""", offer.payloadJson)

                bob.close()
                // Closing bob's client makes the server send TYPE_PEER_LEFT for bob to alice.
                alice.incoming.first { it.type == WsSignalingServer.TYPE_PEER_LEFT && it.senderPeerId == "bob" }
                alice.close()
            }
        } finally {
            server.stop()
        }
    }

    private suspend fun inServer(block: suspend (endpoint: String) -> Unit) {
        val server = WsSignalingServer(0)
        server.start()
        try {
            withTimeout(15_000) { block("ws://127.0.0.1:${server.actualPort()}/ws") }
        } finally {
            server.stop()
        }
    }

    /**
     * The helper connects and sends the join, but returns without waiting for any reply from the
     * server.
     */
    private suspend fun joined(endpoint: String, peer: String, room: String) =
        WsSignalingClient(endpoint, peer, room).also { it.connect(); it.send(join(peer, room)) }

    @Test
    fun `a long envelope, sent and received in parts, arrives whole`() = runBlocking {
        inServer { endpoint ->
            val alice = joined(endpoint, "alice", "room-2")
            val bob = joined(endpoint, "bob", "room-2")
            alice.incoming.first { it.type == WsSignalingServer.TYPE_PEER_JOINED && it.senderPeerId == "bob" }
            // The 200,000-character payload must arrive byte for byte after being sent and
            // received in parts.
            val sdp = "x".repeat(200_000)
            alice.send(SignalingEnvelope("offer", "alice", "bob", 3, 0, """{"sdp":"$sdp"}"""))
            assertEquals("""{"sdp":"$sdp"}""", bob.incoming.first { it.type == "offer" }.payloadJson)
            alice.close()
            bob.close()
        }
    }

    @Test
    fun `a peer that reconnects under the same id keeps receiving after its old connection ends`() = runBlocking {
        inServer { endpoint ->
            val alice = joined(endpoint, "alice", "room-3")
            val oldBob = joined(endpoint, "bob", "room-3")
            // A second client joins under the same id "bob". Closing the old connection must not
            // drop the new one's place in the room.
            val bob = joined(endpoint, "bob", "room-3")
            oldBob.close()
            // The delay lets the server process the old connection's end before the offer is
            // relayed.
            delay(300)
            alice.send(SignalingEnvelope("offer", "alice", "bob", 9, 0, "{}"))
            assertEquals("alice", bob.incoming.first { it.type == "offer" }.senderPeerId)
            alice.close()
            bob.close()
        }
    }

    /**
     * A SilentPeer never opens a channel, produces no ICE candidates and never changes state. It
     * only records close, so the test can check that the mesh closed it.
     */
    private class SilentPeer : RtcPeer {
        var closed = false
        override suspend fun createDataChannel(label: String): RtcChannel = object : RtcChannel {
            override val open = false
            override val bufferedAmount = 0L
            override fun send(bytes: ByteArray) = false
            override fun onMessage(handler: (ByteArray) -> Unit) {}
            override fun close() {}
        }
        override fun onDataChannel(handler: (RtcChannel) -> Unit) {}
        override suspend fun createOffer() = "offer-sdp"
        override suspend fun acceptOffer(offerSdp: String) = "answer-sdp"
        override suspend fun acceptAnswer(answerSdp: String) {}
        override fun onIceCandidate(handler: (candidate: String, sdpMid: String, sdpMLineIndex: Int) -> Unit) {}
        override fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) {}
        override fun onStateChange(handler: (state: String) -> Unit) {}
        override fun close() { closed = true }
        override val state = "new"
    }

    @Test
    fun `the mesh drops an undecodable signal and closes a handshake that times out`() = runBlocking {
        val job = Job()
        inServer { endpoint ->
            val peers = mutableListOf<SilentPeer>()
            val platform = object : RtcPlatform { override suspend fun createPeer(): RtcPeer = SilentPeer().also { peers += it } }
            // A 200 ms handshake timeout keeps the timed-out connects below short.
            val zed = WebRtcMeshTransport(PeerId("zed"), WsSignalingClient(endpoint, "zed", "room-4"), platform, CoroutineScope(coroutineContext + job), handshakeTimeoutMs = 200)
            zed.start()
            val amy = joined(endpoint, "amy", "room-4")
            // The loop polls the roster until amy's join has been processed.
            while (PeerId("amy") !in zed.roster) delay(10)
            // An answer that is not JSON must be dropped without stopping the mesh, since amy's
            // later leave still has to clear her from the roster.
            amy.send(SignalingEnvelope("answer", "amy", "zed", 2, 0, "not json"))
            amy.close()
            while (PeerId("amy") in zed.roster) delay(10)

            // Connecting to a peer that never answers ends in TimeoutCancellationException. Each
            // attempt makes one new SilentPeer, and both must be closed afterwards.
            repeat(2) { assertFailsWith<TimeoutCancellationException> { zed.connect(PeerId("nobody")) } }
            assertEquals(2, peers.size)
            assertTrue(peers.all { it.closed })
            zed.close()
        }
        job.cancel()
    }

    @Test
    fun `the tcp client ends on a reset and receives again after reconnecting`() = runBlocking {
        // A plain loopback ServerSocket plays the server side, so the test controls exactly when
        // connections are accepted, reset or written to.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val client = TcpSignalingClient("127.0.0.1", server.localPort, "bob")
            // envelopePayload gives the bytes of an envelope as the client expects them, and they
            // are sent below as one text line.
            val line = KtorSignalingClient.envelopePayload(SignalingEnvelope("offer", "alice", "bob", 7, 0, "{}")).decodeToString()
            withTimeout(15_000) {
                client.connect()
                // SO_LINGER with a zero timeout makes close send a reset, and the client must
                // notice it and report itself disconnected.
                server.accept().apply { setSoLinger(true, 0) }.close()
                while (client.connected) delay(10)
                client.close()
                // Closing and connecting again must give a working client that reads the next line
                // from the newly accepted socket.
                client.connect()
                server.accept().use { peer ->
                    PrintWriter(peer.getOutputStream(), true).println(line)
                    // Nonce 7 shows that the offer that arrived is the one built above.
                    assertEquals(7L, client.incoming.first { it.type == "offer" }.nonce)
                }
                client.close()
            }
        }
    }
}
