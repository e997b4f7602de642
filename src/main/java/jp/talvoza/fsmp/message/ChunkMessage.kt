/*
 * Describes one indexed, hashed chunk of a pack within a stream as a serializable content message.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
data class ChunkMessage(
    override val streamId: String,
    val packId: String,
    val chunkIndex: Int,
    val chunkHash: String,
    val payloadSizeBytes: Int,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : ContentMessage {
    /**
     * Fixed type tag that every chunk message has; the constructor cannot set it.
     */
    override val msgType: String = "content.chunk"
}
