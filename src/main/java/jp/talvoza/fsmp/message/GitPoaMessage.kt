/*
 * Sealed marker that groups GitPoa messages, such as commit observation notes.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface GitPoaMessage : FsmpMessage
