/*
 * Serializable GitPoa message carrying one peer's timed consistency verdict on a commit.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
data class CommitObservationNote(
    override val streamId: String,
    val commitHash: String,
    val observedByPeerId: String,
    val observedAtMs: Long,
    val consistent: Boolean,
    override val flags: Int = 0,
    override val bodyHash: String = ""
) : GitPoaMessage {
    /**
     * A fixed tag set in the class body, so callers cannot pass a different one.
     */
    override val msgType: String = "gitpoa.commit.observation"
}
