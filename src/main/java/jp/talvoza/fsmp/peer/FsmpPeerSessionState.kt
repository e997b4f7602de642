/*
 * Lists the states an FSMP peer session can hold; FsmpPeerSession defaults to IDLE.
 */
package jp.talvoza.fsmp.peer

enum class FsmpPeerSessionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DEGRADED,
    CLOSED,
}
