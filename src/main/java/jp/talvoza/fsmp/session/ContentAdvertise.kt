/*
 * Serializable transfer message announcing a pack's manifest hash, chunk layout, total size and
 * per-chunk SHA-256 strings.
 */
package jp.talvoza.fsmp.session

import kotlinx.serialization.Serializable

@Serializable
data class ContentAdvertise(
    override val packId: String,
    val manifestSha256: String,
    val totalChunks: Int,
    val chunkSizeBytes: Int,
    val totalBytes: Long,
    val chunkSha256List: List<String>,
) : ContentTransferMessage
