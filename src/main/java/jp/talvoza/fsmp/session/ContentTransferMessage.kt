package jp.talvoza.fsmp.session

import kotlinx.serialization.Serializable

/** Messages exchanged while transferring a pack's content. */
@Serializable
sealed interface ContentTransferMessage {
    /**
     * Every message names its pack, so one session can track several.
     */
    val packId: String
}
