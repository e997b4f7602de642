package jp.talvoza.ui.runtime

/** インテント「パック同期状況」のスナップショット */
data class UiPackSync(
    val packId: String,               // PackId
    val totalChunks: Int,             // チャンク総数
    val peerRatios: Map<String, Double>, // 供給元PeerId -> 比率
    val incomingRatio: Double,        // 流入の比率
)
