package jp.talvoza.fsmp.anchor

import jp.talvoza.domain.identity.PeerId

/** ピアの通信状態の軽量スナップショット。 */
data class PeerSignal(
    val peerId: PeerId,
    val bufferedAmountBytes: Long,
    val rttMs: Double,
    val lossRatio: Double,
    val pendingRepairs: Int,
)
