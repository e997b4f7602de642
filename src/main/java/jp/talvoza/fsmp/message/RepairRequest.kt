/*
 * Carries a serializable repair request listing chunk indexes missing from one pack of a stream.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
public data class RepairRequest(
    override val streamId: String,
    val packId: String,
    val missingChunkIndexes: List<Int>,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : RepairMessage {
    /**
     * Fixed type tag, not a constructor parameter, so callers cannot set it.
     */
    override val msgType: String = "repair.request"
}
