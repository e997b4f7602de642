/*
 * Serializable peer-leave message; reason defaults to "bye" when not given.
 */
package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

@Serializable
data class PeerLeaveSignal(
    val peerId: String,
    val reason: String = "bye",
)
