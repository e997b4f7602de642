/*
 * The stages a session can be in, from idle to closed.
 */
package jp.talvoza.fsmp.runtime

enum class FsmpSessionState {
    IDLE,
    HELLO,
    SYNCING,
    ACTIVE,
    DEGRADED,
    CLOSED
}
