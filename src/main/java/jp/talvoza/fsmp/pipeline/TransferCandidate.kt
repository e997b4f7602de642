package jp.talvoza.fsmp.pipeline

import jp.talvoza.domain.identity.ChunkId
import jp.talvoza.domain.identity.PeerId

/** A proposed action: send one chunk to one peer. */
data class TransferCandidate(
    val candidateId: String,
    val kind: TransferCandidateKind,
    /** The pack this candidate serves. */
    val packId: String,
    val chunkId: ChunkId,
    val chunkIndex: Int,
    val targetPeerId: PeerId,
    val sourcePeerId: PeerId?     = null,
    val priority: Double          = 0.5,
    val sizeBytes: Int            = 0,
    val semanticUnitId: String?   = null,
    val anchorCompletion: Double  = 0.0,
    val usableContribution: Double = 0.0,
    val deadlineMs: Long?         = null,
    val createdAtMs: Long         = 0L,
)
