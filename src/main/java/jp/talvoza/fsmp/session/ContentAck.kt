package jp.talvoza.fsmp.session

import kotlinx.serialization.Serializable

/** ACK listing which chunks have been received. */
@Serializable
data class ContentAck(
    override val packId: String,
    val senderPeerId: String,
    val received: List<Boolean>,
) : ContentTransferMessage
