/*
 * Sealed root contract for all message types, with a basic validity check.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface FsmpMessage {
    val msgType: String
    val streamId: String
    val flags: Int
    val bodyHash: String

    /**
     * Whitespace-only values fail; flags and bodyHash are not checked.
     */
    fun validate() : Boolean = msgType.isNotBlank() && streamId.isNotBlank()
}
