/*
 * Runs a small WebSocket signaling relay directly over sockets. An accept thread starts one thread
 * per client, which completes the HTTP upgrade and then reads text frames as JSON envelopes. The
 * first envelope must be a join, which registers the peer's output stream in a per-room map. The
 * newcomer then gets one peer-joined envelope for each existing member, and those members get one
 * announcing the newcomer. Later envelopes go to a named target or to the rest of the room, and a
 * peer-left is broadcast when the connection ends. All writes to a peer pass through that peer's
 * lock, so relays from different connection threads never interleave frames.
 */
package jp.talvoza.transport.signaling.server

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import jp.talvoza.transport.signaling.PeerJoinSignal
import jp.talvoza.transport.signaling.SignalingEnvelope
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json

/**
 * With the default port 0 the OS picks a free port, which actualPort reports once start has bound
 * the socket.
 */
class WsSignalingServer(private val port: Int = 0) {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Maps room id to peer id to that peer's socket output stream; entries are added on join and
     * removed when the connection ends.
     */
    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, OutputStream>>()
    /**
     * One lock object per peer id, replaced when a peer rejoins with the same id, so a rejoined
     * peer's writes are guarded by its new connection's lock.
     */
    private val writeLocks = ConcurrentHashMap<String, Any>()
    /**
     * Shared across all rooms, so server-generated envelopes get strictly increasing nonces
     * starting at 1.
     */
    private val nonce = AtomicLong(0)

    @Volatile
    private var serverSocket: ServerSocket? = null

    @Volatile
    private var acceptThread: Thread? = null

    fun start() {
        val socket = ServerSocket(port)
        serverSocket = socket
        // The loop ends when accept throws, which is what closing the socket in stop causes;
        // daemon threads do not keep the JVM alive.
        acceptThread = thread(name = "ws-signaling-accept", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (e: Exception) {
                    break
                }
                thread(name = "ws-signaling-conn", isDaemon = true) {
                    // Any failure inside a connection is swallowed, so only that client's thread
                    // ends.
                    runCatching { handle(client) }
                }
            }
        }
    }

    fun actualPort(): Int = serverSocket?.localPort ?: port

    /**
     * Closes only the listening socket; connections already open keep running until their clients
     * disconnect.
     */
    fun stop() {
        runCatching { serverSocket?.close() }
    }

    private fun handle(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()

        // Read the HTTP upgrade request headers up to the blank line.
        val httpReader = BufferedReader(InputStreamReader(input, StandardCharsets.US_ASCII))
        var requestPath = ""
        var key = ""
        while (true) {
            // If the stream ends before the blank line, the client is dropped without a response.
            val line = httpReader.readLine() ?: return
            if (line.isEmpty()) break
            if (line.startsWith("GET ")) requestPath = line.substringAfter(" ").substringBefore(" ")
            if (line.startsWith("Sec-WebSocket-Key:")) key = line.substringAfter(":").trim()
        }

        // Without a key no accept value can be computed, so the connection is refused.
        if (key.isEmpty()) {
            socket.close()
            return
        }

        // Sec-WebSocket-Accept is base64(SHA-1(key + GUID)).
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest(
                (key + WS_GUID).toByteArray(StandardCharsets.US_ASCII),
            ),
        )
        val handshake = "HTTP/1.1 101 Switching Protocols\r\n" +
            "Upgrade: websocket\r\n" +
            "Connection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n"
        output.write(handshake.toByteArray(StandardCharsets.US_ASCII))
        output.flush()

        // The first message must be a join envelope.
        val joinMessage = readTextFrame(input) ?: return
        val join = parse(joinMessage) ?: return
        // An unparseable first message, a close frame or a non-join type leaves the peer
        // unregistered.
        if (join.type != TYPE_JOIN) return
        val peerId = join.senderPeerId
        val roomId = joinRoomId(join)
        val room = roomFor(roomId)
        val rosterMessages: List<String>
        val announceTargets: List<String>
        val writeLock = Any()
        // Registration, the roster snapshot and the announce list are taken under one room lock.
        // If A joins before B, A's roster lacks B, but B's announce reaches A, so each pair learns
        // of each other exactly once.
        synchronized(room) {
            room[peerId] = output
            writeLocks[peerId] = writeLock
            rosterMessages = rosterPayload(room, roomId, newPeerId = peerId)
            announceTargets = room.keys.filter { it != peerId }
        }
        System.err.println("[signaling] registered $peerId in room $roomId from ${socket.remoteSocketAddress}")
        // Sends happen outside the room lock, so a slow client does not hold up other joins.
        rosterMessages.forEach { sendText(peerId, it) }
        // Existing members receive the joiner's own payload, while the joiner's roster entries are
        // built fresh from each member's id and this room id.
        announceTargets.forEach { other ->
            sendText(
                other,
                json.encodeToString(
                    SignalingEnvelope.serializer(),
                    SignalingEnvelope(
                        type = TYPE_PEER_JOINED,
                        senderPeerId = peerId,
                        nonce = nonce.incrementAndGet(),
                        timestampMs = nowMs(),
                        payloadJson = join.payloadJson,
                    ),
                ),
            )
        }

        try {
            while (true) {
                // A close frame or end of stream ends the loop; non-text frames decode to an empty
                // string, fail to parse and are skipped.
                val text = readTextFrame(input) ?: break
                val envelope = parse(text) ?: continue
                // Re-encoding drops any fields the envelope class does not declare, since
                // ignoreUnknownKeys discards them while parsing.
                val outgoing = json.encodeToString(SignalingEnvelope.serializer(), envelope)
                val targetPeerId = envelope.targetPeerId
                if (targetPeerId == null) {
                    // A null target means broadcast to every current member of this room except
                    // the sender.
                    val broadcastTargets = room.keys.filter { it != peerId }
                    broadcastTargets.forEach { sendText(it, outgoing) }
                } else {
                    System.err.println("[signaling] relay ${envelope.type} $peerId -> $targetPeerId (${writerFor(targetPeerId) != null})")
                    sendText(targetPeerId, outgoing)
                }
            }
        } finally {
            // Only this connection's own entry and lock are removed: a peer that reconnected with
            // the same id keeps its new ones, and is not announced as left.
            val removed = room.remove(peerId, output)
            writeLocks.remove(peerId, writeLock)
            if (removed) room.keys.forEach { other ->
                sendText(
                    other,
                    json.encodeToString(
                        SignalingEnvelope.serializer(),
                        SignalingEnvelope(
                            type = TYPE_PEER_LEFT,
                            senderPeerId = peerId,
                            nonce = nonce.incrementAndGet(),
                            timestampMs = nowMs(),
                            payloadJson = "{}",
                        ),
                    ),
                )
            }
            runCatching { socket.close() }
        }
    }

    /**
     * Messages for an unknown peer are dropped, and write failures are swallowed, so one dead
     * client cannot stop the sender's relay loop.
     */
    private fun sendText(peerId: String, text: String) {
        val output = writerFor(peerId) ?: return
        val lock = writeLocks[peerId] ?: return
        synchronized(lock) {
            runCatching {
                output.write(encodeTextFrame(text))
                output.flush()
            }
        }
    }

    private fun rosterPayload(
        room: ConcurrentHashMap<String, OutputStream>,
        roomId: String,
        newPeerId: String,
    ): List<String> = room.keys
        .filter { it != newPeerId }
        .map { existingPeerId ->
            json.encodeToString(
                SignalingEnvelope.serializer(),
                SignalingEnvelope(
                    type = TYPE_PEER_JOINED,
                    senderPeerId = existingPeerId,
                    nonce = nonce.incrementAndGet(),
                    timestampMs = nowMs(),
                    payloadJson = json.encodeToString(
                        PeerJoinSignal.serializer(),
                        PeerJoinSignal(peerId = existingPeerId, roomId = roomId),
                    ),
                ),
            )
        }

    /**
     * computeIfAbsent creates the room atomically when two peers join it at once; rooms stay in
     * the map after they empty.
     */
    private fun roomFor(roomId: String): ConcurrentHashMap<String, OutputStream> =
        rooms.computeIfAbsent(roomId) { ConcurrentHashMap() }

    /**
     * A missing, malformed or blank roomId in the join payload all fall back to the default room.
     */
    private fun joinRoomId(envelope: SignalingEnvelope): String = try {
        json.decodeFromString(PeerJoinSignal.serializer(), envelope.payloadJson).roomId
            .ifBlank { DEFAULT_ROOM }
    } catch (e: Exception) {
        DEFAULT_ROOM
    }

    /**
     * Looks the peer up across every room and returns the first stream found.
     */
    private fun writerFor(peerId: String): OutputStream? = rooms.values
        .firstNotNullOfOrNull { room -> room[peerId] }

    /**
     * head carries the payload bytes gathered from earlier fragments of the same message.
     */
    private fun readTextFrame(input: InputStream, head: ByteArray? = null): String? {
        val first = ByteArray(2)
        if (!fill(input, first)) return null
        val fin = (first[0].toInt() and 0x80) != 0
        val opcode = first[0].toInt() and 0x0F
        val masked = (first[1].toInt() and 0x80) != 0
        // Lengths 0 to 125 are literal, 126 means a 16-bit length follows and 127 means a 64-bit
        // one follows; for example, a second byte of 0xFE is masked with a 16-bit length.
        var length = (first[1].toInt() and 0x7F).toLong()
        if (length == 126L) {
            val ext = ByteArray(2)
            if (!fill(input, ext)) return null
            // Big-endian: extension bytes 0x01 0x00 give 256.
            length = ((ext[0].toInt() and 0xFF).toLong() shl 8) or (ext[1].toInt() and 0xFF).toLong()
        } else if (length == 127L) {
            val ext = ByteArray(8)
            if (!fill(input, ext)) return null
            length = 0
            for (byte in ext) {
                length = (length shl 8) or (byte.toInt() and 0xFF).toLong()
            }
        }
        // An 8-byte length with its top bit set comes out negative; both that and anything above
        // the Int range end the read.
        if (length < 0 || length > Int.MAX_VALUE) return null
        val mask = if (masked) ByteArray(4).also { if (!fill(input, it)) return null } else ByteArray(0)
        val payload = readPayload(input, length.toInt()) ?: return null
        if (masked) {
            for (i in payload.indices) {
                // Client payloads are XORed with the 4-byte key cycled by index, so byte 5 uses
                // mask[1].
                payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            }
        }
        // A long text message comes as a first frame and continuation frames up to the one marked
        // final; their payloads are joined before the text is decoded.
        val message = (head ?: ByteArray(0)) + payload
        // Each continuation recurses with the bytes joined so far, until the final frame arrives.
        if (!fin && (opcode == OPCODE_TEXT || head != null)) return readTextFrame(input, message)
        // Once fragments exist, the message counts as text whatever opcode the last continuation
        // carries; close returns null, and ping, pong or binary return an empty string.
        return when (if (head != null) OPCODE_TEXT else opcode) {
            OPCODE_TEXT -> String(message, StandardCharsets.UTF_8)
            OPCODE_CLOSE -> null
            else -> ""
        }
    }

    /**
     * Server frames are sent as a single unmasked frame with FIN set.
     */
    private fun encodeTextFrame(text: String): ByteArray {
        val payload = text.toByteArray(StandardCharsets.UTF_8)
        val length = payload.size
        val header = ArrayList<Byte>(10)
        header.add((0x80 or OPCODE_TEXT).toByte())
        when {
            // For example, a 300-byte payload gives the header 0x81, 126, 0x01, 0x2C.
            length < 126 -> header.add(length.toByte())
            length < 65536 -> {
                header.add(126.toByte())
                header.add((length shr 8).toByte())
                header.add(length.toByte())
            }
            else -> {
                header.add(127.toByte())
                // 64-bit big-endian payload length.
                for (shift in 56 downTo 0 step 8) {
                    // Because the length is an Int, the top four of the eight bytes are always
                    // zero.
                    header.add((length.toLong() shr shift).toByte())
                }
            }
        }
        return ByteArray(header.size + payload.size).also { out ->
            header.forEachIndexed { index, byte -> out[index] = byte }
            payload.copyInto(out, header.size)
        }
    }

    private fun readPayload(input: InputStream, length: Int): ByteArray? {
        val chunk = ByteArray(PAYLOAD_CHUNK_SIZE)
        // Reading in chunks of at most 8192 bytes grows the buffer only as data actually arrives,
        // rather than allocating the declared length up front; returns null if the stream ends
        // early.
        val out = ByteArrayOutputStream(minOf(length, PAYLOAD_CHUNK_SIZE))
        var remaining = length
        while (remaining > 0) {
            val read = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (read < 0) return null
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    /**
     * Repeats reads until the buffer is full, since one read may return fewer bytes; returns false
     * on end of stream.
     */
    private fun fill(input: InputStream, buffer: ByteArray): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) return false
            offset += read
        }
        return true
    }

    /**
     * Returns null on any decode error, so the callers can skip or reject the message.
     */
    private fun parse(text: String): SignalingEnvelope? = try {
        json.decodeFromString(SignalingEnvelope.serializer(), text)
    } catch (e: Exception) {
        null
    }

    private fun nowMs(): Long = System.currentTimeMillis()

    companion object {
        const val TYPE_JOIN = "join"
        const val TYPE_PEER_JOINED = "peer-joined"
        const val TYPE_PEER_LEFT = "peer-left"
        const val DEFAULT_ROOM = "default"

        const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        const val OPCODE_TEXT = 0x1
        const val OPCODE_CLOSE = 0x8
        private const val PAYLOAD_CHUNK_SIZE = 8192
    }
}
