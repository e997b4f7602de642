package jp.talvoza.fsmp.pipeline

import jp.talvoza.domain.identity.ChunkId
import jp.talvoza.fsmp.anchor.Boundary
import jp.talvoza.fsmp.anchor.PeerSignal
import jp.talvoza.fsmp.anchor.SemanticUnit
import jp.talvoza.fsmp.peer.FsmpPeer
import jp.talvoza.fsmp.peer.FsmpPeerSession
import jp.talvoza.fsmp.waterline.WaterlineState

/** 判断に必要なローカル観測の束。 */
data class DecisionContext(
    val nowMs: Long = 0L,
    val peers: List<FsmpPeer> = emptyList(),
    val sessions: List<FsmpPeerSession> = emptyList(),
    val waterlineStates: List<WaterlineState> = emptyList(),
    val semanticUnits: List<SemanticUnit> = emptyList(),
    /** 受信済みのチャンク。 */
    val receivedChunkIds: Set<ChunkId> = emptySet(),
    /** キャッシュ済みのチャンク。 */
    val cachedChunkIds: Set<ChunkId> = emptySet(),
    val pendingRepairIndexes: Map<String, Set<Int>> = emptyMap(),
    /** ピア由来の信号。 */
    val peerSignals: List<PeerSignal> = emptyList(),
    val boundaries: List<Boundary> = emptyList(),
    /** 経路ごとのスコア。 */
    val routeScores: Map<String, Double> = emptyMap(),
    /** 焦点ユニット。null ならなし。 */
    val focusUnitId: String? = null,
    /** 期限判定の余裕（ms）。 */
    val deadlineSlackMs: Long = 5_000L,
    /** ユニットごとの manifestHash。キー=unitId。 */
    val commitManifestHashes: Map<String, String> = emptyMap(),
)
