/*
 * Serializable transfer message carrying one indexed byte chunk of a pack plus its SHA-256.
 */
package jp.talvoza.fsmp.session

import kotlinx.serialization.Serializable

@Serializable
data class ContentChunk(
    override val packId: String,
    val index: Int,
    val payload: ByteArray,
    val sha256: String,
) : ContentTransferMessage
