/*
 * Lifecycle states a transport reports, in state and StateChanged events.
 */
package jp.talvoza.transport.api

public enum class FsmpTransportState {
    IDLE,
    CONNECTING,
    CONNECTED,
    FAILED,
    CLOSED,
}
