package jp.talvoza.transport.api

import jp.talvoza.domain.identity.PeerId
import kotlinx.coroutines.flow.Flow

/**
 * Public contract for any FSMP transport.
 */
public interface FsmpTransport {

    public val peerId: PeerId

    /**
     * One value for the whole transport; per-peer changes arrive as StateChanged events on events.
     */
    public val state: FsmpTransportState

    public val events: Flow<FsmpTransportEvent>

    public suspend fun connect(target: PeerId)
    public suspend fun disconnect(target: PeerId)
    public suspend fun send(target: PeerId, bytes: ByteArray): Boolean

    public val incoming: Flow<Pair<PeerId, ByteArray>>

    /** Bytes sent to [target] that it has acknowledged, so they no longer count as in flight. */
    public fun onAcked(target: PeerId, ackedBytes: Long) {}

    public suspend fun close()
}
