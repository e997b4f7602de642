/*
 * Serializable "peer.bye" message carrying a peer ID with the stream ID, flags and body hash.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
data class PeerBye(
    override val streamId: String,
    val peerId: String,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : PeerMessage {
    /**
     * Fixed tag; constructor callers cannot change it.
     */
    override val msgType: String = "peer.bye"
}
