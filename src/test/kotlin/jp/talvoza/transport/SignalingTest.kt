package jp.talvoza.transport

import jp.talvoza.transport.signaling.PeerJoinSignal
import jp.talvoza.transport.signaling.SignalingEnvelope
import jp.talvoza.transport.signaling.WsSignalingClient
import jp.talvoza.transport.signaling.server.WsSignalingServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class SignalingTest {

    private fun join(peer: String, room: String) = SignalingEnvelope(
        type = WsSignalingServer.TYPE_JOIN,
        senderPeerId = peer,
        nonce = 1,
        timestampMs = 0,
        payloadJson = Json.encodeToString(PeerJoinSignal.serializer(), PeerJoinSignal(peerId = peer, roomId = room)),
    )

    @Test
    fun `two clients join, see each other, relay to a target and see the leave`() = runBlocking {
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

                alice.incoming.first { it.type == WsSignalingServer.TYPE_PEER_JOINED && it.senderPeerId == "bob" }
                bob.incoming.first { it.type == WsSignalingServer.TYPE_PEER_JOINED && it.senderPeerId == "alice" }

                alice.send(SignalingEnvelope("offer", "alice", "bob", 2, 0, """{"sdp":"x"}"""))
                val offer = bob.incoming.first { it.type == "offer" }
                assertEquals("alice", offer.senderPeerId)
                assertEquals("""{"sdp":"x"}""", offer.payloadJson)

                bob.close()
                alice.incoming.first { it.type == WsSignalingServer.TYPE_PEER_LEFT && it.senderPeerId == "bob" }
                alice.close()
            }
        } finally {
            server.stop()
        }
    }
}
