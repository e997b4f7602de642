/*
 * Carries signaling envelopes over a TCP socket as UTF-8 text, one envelope per line. connect()
 * opens the socket and launches a reader coroutine in a private IO scope. The reader parses each
 * line and passes envelopes addressed to selfPeerId to both incoming and onEnvelope. send() needs
 * an open socket, writes one line and echoes the envelope on outgoing(). close() clears connected
 * and socket, which ends the reader loop.
 */
package jp.talvoza.transport.signaling

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TcpSignalingClient(
    private val host: String,
    private val port: Int,
    private val selfPeerId: String,
    private val onEnvelope: suspend (SignalingEnvelope) -> Unit = {},
) : SignalingClient {
    // SupervisorJob keeps a failed child from cancelling the scope, so close() can cancel the
    // reader and a later connect() can still launch a new one.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var socket: Socket? = null
    private val nonceCounter = AtomicLong(0)
    // Late collectors receive up to the 16 most recent accepted envelopes from the replay cache.
    private val _incoming = MutableSharedFlow<SignalingEnvelope>(replay = 16, extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.SUSPEND)
    // With no replay, envelopes emitted while nobody collects are not kept.
    private val _outgoing = MutableSharedFlow<SignalingEnvelope>(replay = 0, extraBufferCapacity = 64)
    override val incoming: SharedFlow<SignalingEnvelope> = _incoming
    override var connected: Boolean = false
        private set

    override fun outgoing(): Flow<SignalingEnvelope> = _outgoing

    override suspend fun connect() {
        val sock = Socket()
        withContext(Dispatchers.IO) {
            // If the connection is not made within 5000 ms, this throws and connected and socket
            // keep their previous values.
            sock.connect(InetSocketAddress(host, port), 5000)
        }
        socket = sock
        connected = true

        scope.launch {
            val reader = withContext(Dispatchers.IO) {
                BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
            }
            var line: String? = null
            // A reset or other read error ends the loop like the end of the stream.
            while (connected && withContext(Dispatchers.IO) { runCatching { reader.readLine() }.getOrNull() }.also { line = it } != null) {
                // Lines that parseEnvelope turns into null are skipped without ending the loop.
                val envelope = KtorSignalingClient.parseEnvelope(line!!.encodeToByteArray()) ?: continue
                if (envelope.isFor(selfPeerId)) {
                    _incoming.tryEmit(envelope)
                    onEnvelope(envelope)
                }
            }
            connected = false
        }
    }

    override suspend fun send(envelope: SignalingEnvelope) {
        // Throws before connect() and after close(), since both leave socket null.
        val sock = socket ?: throw SignalingNotConnectedException("$host:$port")
        val writer = withContext(Dispatchers.IO) {
            // Autoflush makes each println send its line at once.
            PrintWriter(sock.getOutputStream(), true)
        }
        withContext(Dispatchers.IO) {
            writer.println(KtorSignalingClient.envelopePayload(envelope).decodeToString())
        }
        _outgoing.tryEmit(envelope)
    }

    override suspend fun close() {
        connected = false
        // Errors while closing the socket are ignored.
        socket?.let {
            runCatching { it.close() }
        }
        socket = null
        // Only the reader is cancelled, so connect() can start a new one afterwards.
        scope.coroutineContext.cancelChildren()
    }

    // The counter is atomic, so concurrent callers get distinct values, and the first call returns
    // 1.
    fun nextNonce(): Long = nonceCounter.incrementAndGet()

    class SignalingNotConnectedException(val endpoint: String) : IllegalStateException("signaling not connected: $endpoint")
}
