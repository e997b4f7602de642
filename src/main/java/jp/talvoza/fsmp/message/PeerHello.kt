/*
 * Serializable peer message carrying stream and peer ids, a bandwidth cap that defaults to 512
 * kbps, and a Waterline target that defaults to USABLE.
 */
package jp.talvoza.fsmp.message

import jp.talvoza.fsmp.waterline.Waterline
import kotlinx.serialization.Serializable

@Serializable
data class PeerHello(
    override val streamId: String,
    val peerId: String,
    val maxBandwidthKbps: Int = 512,
    val waterlineTarget: Waterline = Waterline.USABLE,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : PeerMessage {
    /**
     * Set in the class body rather than the constructor, so every instance reports this same type
     * string.
     */
    override val msgType: String = "peer.hello"
}
