/*
 * Sealed marker that groups content messages under the common message contract.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface ContentMessage : FsmpMessage
