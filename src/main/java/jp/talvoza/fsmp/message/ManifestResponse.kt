/*
 * Serializable content message answering a manifest request with a pack's hash, chunk count and
 * per-chunk hashes.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
data class ManifestResponse(
    override val streamId: String,
    val packId: String,
    val manifestHash: String,
    val totalChunks: Int,
    val chunkHashes: List<String>,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : ContentMessage {
    /**
     * Set in the body rather than the constructor, so callers cannot override the type tag.
     */
    override val msgType: String = "content.manifest.response"
}
