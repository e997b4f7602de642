package jp.talvoza.fsmp.session

import kotlinx.serialization.Serializable

/** Final whole-pack assertion: manifest hash and total size. */
@Serializable
data class ContentComplete(
    override val packId: String,
    val senderPeerId: String,
    val manifestSha256: String,
    val totalBytes: Long,
) : ContentTransferMessage
