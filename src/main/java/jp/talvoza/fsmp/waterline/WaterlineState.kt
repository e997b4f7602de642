package jp.talvoza.fsmp.waterline

import jp.talvoza.domain.identity.PackId
import jp.talvoza.domain.identity.PeerId

/**
 * 水位評価入力データ。payloadは持たず、
 * 受領チャンク数・総チャンク数・anchor lane の完了状態だけを受け取る。
 */
data class WaterlineState(
    val packId: PackId,
    val peerId: PeerId,
    val receivedChunks: Int,
    val totalChunks: Int,
    /** anchor lane 完了。 */
    val anchorComplete: Boolean = false,
) {
    /** 本文受領率。totalChunks<=0 のときは 1.0 とみなす。 */
    val receivedRatio: Double
        get() = if (totalChunks <= 0) 1.0 else receivedChunks.toDouble() / totalChunks.toDouble()

    /** 不足チャンク数。 */
    val missingChunks: Int
        get() = (totalChunks - receivedChunks).coerceAtLeast(0)
}
