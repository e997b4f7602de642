/*
 * Tracks a session lifecycle per peer and accepts a state change only if the table lists it as a
 * move from the peer's current state. An accepted change is stored, and then every registered
 * listener is told, in the order it registered.
 */
package jp.talvoza.fsmp.runtime

import jp.talvoza.domain.identity.PeerId

class FsmpStateMachine {
    /**
     * CLOSED maps to an empty set, so a closed peer can never move again. ACTIVE and DEGRADED can
     * switch back and forth.
     */
    private val transitions = mapOf(
        FsmpSessionState.IDLE to setOf(FsmpSessionState.HELLO, FsmpSessionState.CLOSED),
        FsmpSessionState.HELLO to setOf(FsmpSessionState.SYNCING, FsmpSessionState.CLOSED),
        FsmpSessionState.SYNCING to setOf(FsmpSessionState.ACTIVE, FsmpSessionState.DEGRADED, FsmpSessionState.CLOSED),
        FsmpSessionState.ACTIVE to setOf(FsmpSessionState.DEGRADED, FsmpSessionState.CLOSED),
        FsmpSessionState.DEGRADED to setOf(FsmpSessionState.ACTIVE, FsmpSessionState.CLOSED),
        FsmpSessionState.CLOSED to emptySet()
    )

    /**
     * A peer with no entry reads as IDLE, and nothing here removes an entry.
     */
    private val states = mutableMapOf<PeerId, FsmpSessionState>()
    private val listeners = mutableListOf<(PeerId, FsmpSessionState) -> Unit>()

    fun stateOf(peerId: PeerId): FsmpSessionState = states[peerId] ?: FsmpSessionState.IDLE

    /**
     * For a new peer, asking for ACTIVE returns false and leaves the state and the listeners
     * untouched, while asking for HELLO succeeds.
     */
    fun transition(peerId: PeerId, next: FsmpSessionState): Boolean {
        val current = stateOf(peerId)
        val allowed = transitions[current].orEmpty()
        if (next !in allowed) return false
        states[peerId] = next
        // Listeners run after the map is updated, so calling stateOf inside a listener already
        // returns the new state.
        listeners.forEach { it(peerId, next) }
        return true
    }

    fun onTransition(listener: (PeerId, FsmpSessionState) -> Unit) {
        listeners += listener
    }
}
