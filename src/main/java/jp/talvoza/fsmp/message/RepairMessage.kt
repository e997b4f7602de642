/*
 * Sealed marker type that groups repair messages under FsmpMessage and declares no members of its
 * own.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface RepairMessage : FsmpMessage
