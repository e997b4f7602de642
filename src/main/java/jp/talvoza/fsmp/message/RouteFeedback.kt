/*
 * Describes one route attempt from fromPeerId to toPeerId as a serializable route message,
 * carrying whether it succeeded and its round-trip time in milliseconds.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
data class RouteFeedback(
    override val streamId: String,
    val fromPeerId: String,
    val toPeerId: String,
    val success: Boolean,
    val rttMs: Double,
    val kind: String = "NORMAL",
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : RouteMessage {
    /**
     * Set in the class body rather than the constructor, so every instance carries the same type
     * tag.
     */
    override val msgType: String = "route.feedback"
}
