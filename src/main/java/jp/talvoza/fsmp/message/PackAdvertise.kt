package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

/**
 * パック広告メッセージ。
 *
 * @param streamId ストリームID
 * @param packId パックID
 * @param manifestHash マニフェストのハッシュ
 * @param totalChunks チャンクの総数
 * @param flags フラグ
 * @param bodyHash ボディのハッシュ
 */
@Serializable
data class PackAdvertise(
    override val streamId: String,
    val packId: String,
    val manifestHash: String,
    val totalChunks: Int,
    override val flags: Int = 0,
    override val bodyHash: String = ""
) : ContentMessage {
    /**
     * Fixed outside the constructor, so callers can't change it. kotlinx.serialization omits it
     * from output unless encodeDefaults is set.
     */
    override val msgType: String = "content.pack.advertise"
}
