package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

/**
 * Metadata about a Git commit: its hash, the manifest hashes it carries and when it was committed.
 */
@Serializable
data class GitPoaMetadata(
    override val streamId: String,
    val commitHash: String,
    val manifestHashes: List<String>,
    val committedAtMs: Long,        // milliseconds
    override val flags: Int = 0,
    override val bodyHash: String = ""
) : GitPoaMessage {
    /**
     * Declared in the body, so it stays fixed and is excluded from equals, hashCode and copy.
     */
    override val msgType: String = "gitpoa.metadata"
}
