package jp.talvoza.fsmp.peer

/**
 * Scope category of a peer by proximity and connection path.
 */
enum class PeerScope {
    /**
     * FsmpPeer defaults to LAN when no scope is given.
     */
    LOCAL,
    LAN,
    REMOTE,
    RELAY,
    TURN,
}
