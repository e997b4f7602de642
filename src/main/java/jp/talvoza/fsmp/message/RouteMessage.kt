/*
 * Groups route messages as a sealed, serializable branch of FsmpMessage, so its implementations
 * must share this module and package.
 */
package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

@Serializable
sealed interface RouteMessage : FsmpMessage
