package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

/**
 * Because flags and bodyHash have defaults, input that leaves them out still decodes.
 */
@Serializable
data class ManifestRequest(
    override val streamId: String,
    val packId: String,
    override val flags: Int = 0,
    override val bodyHash: String = ""
) : ContentMessage {
    /**
     * Set in the body, not the constructor, so every instance has the same type tag.
     */
    override val msgType = "content.manifest.request"
}
