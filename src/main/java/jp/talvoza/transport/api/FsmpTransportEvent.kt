/*
 * Sealed set of events a transport publishes on its events flow; every case names the peer it
 * concerns, so a when over them can be exhaustive without else.
 */
package jp.talvoza.transport.api

import jp.talvoza.domain.identity.PeerId

public sealed interface FsmpTransportEvent {
    public data class StateChanged(
        public val peerId: PeerId,
        public val state: FsmpTransportState,
    ) : FsmpTransportEvent

    public data class FrameReceived(
        public val peerId: PeerId,
        public val frame: FsmpTransportFrame,
    ) : FsmpTransportEvent

    /**
     * Reports per peer whether sending is paused (true) or resumed (false).
     */
    public data class Backpressure(
        public val peerId: PeerId,
        public val paused: Boolean,
    ) : FsmpTransportEvent

    /** Delivery outcome for a peer, with the round-trip time in milliseconds. */
    public data class RouteFeedbackSignal(
        public val peerId: PeerId,
        public val success: Boolean,
        public val rttMs: Double,
    ) : FsmpTransportEvent
}
