package jp.talvoza.transport.signaling

import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Signaling over WebSocket.
 *
 * One client ↔ one server. The client connects to `ws://host:port/ws`
 * (or `wss://...`), listens for routed envelopes, and emits whatever
 * the upper layer asks to send. The client never sends messages on
 * its own.
 *
 * Lifecycle: [connect] / [close]. Re-connect is not automatic; the
 * caller is responsible for backoff.
 */
class WsSignalingClient(
    private val endpoint: String,
    private val selfPeerId: String,
    override val roomId: String = "default",
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : SignalingClient {

    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Late subscribers see the last 32 envelopes. Once replay and extra buffer (160) are full,
     * tryEmit in onText returns false and the envelope is lost.
     */
    private val _incoming = MutableSharedFlow<SignalingEnvelope>(
        replay = 32,
        extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    /**
     * No replay: envelopes sent while nobody collects outgoing() are not kept, and tryEmit drops
     * them once the 128 slots are full.
     */
    private val _outgoing = MutableSharedFlow<SignalingEnvelope>(
        extraBufferCapacity = DEFAULT_OUTGOING_CAPACITY,
    )
    private var http: HttpClient? = null
    private var socket: WebSocket? = null
    private val sendMutex = Mutex()

    override val incoming: SharedFlow<SignalingEnvelope> = _incoming

    override var connected: Boolean = false
        private set

    override fun outgoing(): Flow<SignalingEnvelope> = _outgoing

    override suspend fun connect() {
        val uri = normalize(endpoint)
        val client = HttpClient.newHttpClient()
        http = client
        val listener = object : WebSocket.Listener {
            private val partial = StringBuilder()
            override fun onOpen(webSocket: WebSocket) {
                webSocket.request(1)
            }
            override fun onText(
                webSocket: WebSocket,
                data: CharSequence,
                last: Boolean,
            ): CompletionStage<*>? {
                // Ask for the next frame before decoding; without a pending request the listener
                // receives no further messages.
                webSocket.request(1)
                // A long message arrives in several parts; it is decoded once its last part is in.
                partial.append(data)
                if (!last) return null
                val text = partial.toString()
                partial.setLength(0)
                // A frame that fails to decode is dropped silently and the connection stays open.
                runCatching {
                    val env = json.decodeFromString(SignalingEnvelope.serializer(), text)
                    // Filter to envelopes meant for us.
                    if (env.isFor(selfPeerId)) _incoming.tryEmit(env)
                }
                return null
            }
            override fun onClose(
                webSocket: WebSocket,
                statusCode: Int,
                reason: String,
            ): CompletionStage<*>? {
                // Keeps demand going after close or error. No reconnect happens here, and
                // connected stays false until connect() is called again.
                webSocket.request(1)
                connected = false
                return null
            }
            override fun onError(webSocket: WebSocket, error: Throwable) {
                webSocket.request(1)
                connected = false
            }
        }
        val future = client
            .newWebSocketBuilder()
            .buildAsync(uri, listener)
        // connected becomes true only after the handshake completes; get() throws if it fails.
        socket = future.get()
        connected = true
    }

    override suspend fun send(envelope: SignalingEnvelope) {
        val sock = socket ?: throw SignalingNotConnected(endpoint)
        val payload = json.encodeToString(SignalingEnvelope.serializer(), envelope)
        // Serializes sendText calls from concurrent senders: the lock is held until the send
        // completes. The envelope reaches outgoing() only after the send has succeeded.
        sendMutex.withLock {
            sock.sendText(payload, true).await()
        }
        // Also surface to outgoing() observers.
        _outgoing.tryEmit(envelope)
    }

    override suspend fun close() {
        connected = false
        runCatching {
            // Best-effort final frame before the socket is aborted;
            // failures are ignored.
            socket?.sendText("", true)
        }
        runCatching { socket?.abort() }
        socket = null
        http?.let { runCatching { (it as? AutoCloseable)?.close() } }
        http = null
        // Cancels the injected scope too, so a caller-supplied scope is unusable afterwards.
        scope.cancel()
    }

    private fun normalize(endpoint: String): URI {
        val withScheme = when {
            endpoint.startsWith("ws://") || endpoint.startsWith("wss://") -> endpoint
            else -> "ws://$endpoint"
        }
        // Append /ws when callers pass a bare host:port; keep a URL
        // that already has a path.
        val withoutScheme = withScheme.substringAfter("://")
        val withPath = if ('/' in withoutScheme) withScheme else "$withScheme/ws"
        return URI.create(withPath)
    }

    /** Raised when [send] is called before [connect]. */
    class SignalingNotConnected(val endpoint: String) :
        IllegalStateException("signaling not connected: $endpoint")

    companion object {
        private const val DEFAULT_OUTGOING_CAPACITY = 128
    }
}
