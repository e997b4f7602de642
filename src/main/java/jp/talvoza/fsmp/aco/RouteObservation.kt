package jp.talvoza.fsmp.aco

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.pipeline.TransferCandidateKind

/** 1件のルート評価結果。 */
data class RouteObservation(
    val from: PeerId,
    val to: PeerId,
    val success: Boolean,
    val rttMs: Double = 200.0,
    val kind: TransferCandidateKind = TransferCandidateKind.NORMAL,
)
