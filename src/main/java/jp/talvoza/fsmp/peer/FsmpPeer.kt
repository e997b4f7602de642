package jp.talvoza.fsmp.peer

import jp.talvoza.domain.identity.PeerId

/**
 * A remote FSMP-speaking peer, identified by [PeerId], with its capabilities, reliability,
 * scope and the time it was last seen.
 */
data class FsmpPeer(
    val peerId: PeerId,
    val capabilities: PeerCapabilities = PeerCapabilities(),
    val reliability: PeerReliability = PeerReliability(),
    val scope: PeerScope = PeerScope.LAN,
    val lastSeenMs: Long = 0L,
)
