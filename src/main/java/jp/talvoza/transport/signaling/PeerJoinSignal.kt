/*
 * Serializable peer-join message; every field except peerId has a default used when it is absent,
 * and capabilities are kept as raw JSON text.
 */
package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

@Serializable
data class PeerJoinSignal(
    val peerId: String,
    val displayName: String = "",
    val capabilitiesJson: String = "{}",
    val roomId: String = "default",
)
