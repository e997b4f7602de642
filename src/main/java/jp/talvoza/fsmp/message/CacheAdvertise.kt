/*
 * Serializable repair message announcing which chunk indexes of one pack are cached for a stream.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

// repair.cache.advertise: キャッシュ広告。
@Serializable
data class CacheAdvertise(
    override val streamId: String,
    val packId: String,
    val cachedChunkIndexes: List<Int>,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : RepairMessage {
    /**
     * Set in the body, not the constructor, so code-built instances always carry this type.
     */
    override val msgType: String = "repair.cache.advertise"
}
