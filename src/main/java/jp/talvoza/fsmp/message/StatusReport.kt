/*
 * Serializable peer status message: stream and peer ids, waterline and missing-chunk count, plus
 * inherited flags and body hash.
 */
package jp.talvoza.fsmp.message

import jp.talvoza.fsmp.waterline.Waterline
import kotlinx.serialization.Serializable

/**
 * ピアの状態報告メッセージ。
 */
@Serializable
data class StatusReport(
    override val streamId: String,
    val peerId: String,
    val waterline: Waterline,
    val missingChunkCount: Int, // 欠損数の単なる報告
    override val flags: Int = 0,
    override val bodyHash: String = ""
) : PeerMessage {
    /**
     * Declared in the body, so callers cannot set it and every instance reports the same type tag.
     */
    override val msgType: String = "peer.status"
}
