/*
 * Serializable content message that acknowledges a pack for one peer with a list of boolean
 * received flags.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

/** Bitmap-form ack. */
@Serializable
data class AckBitmapMessage(
    override val streamId: String,
    val packId: String,
    val peerId: String,
    val receivedBitmap: List<Boolean>,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : ContentMessage {
    /**
     * Fixed type tag kept out of the constructor, so no instance can carry another value.
     */
    override val msgType: String = "content.ack.bitmap"
}
