/*
 * Sealed marker type that groups peer messages under FsmpMessage and adds no members of its own.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface PeerMessage : FsmpMessage
