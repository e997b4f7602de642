package jp.talvoza.fsmp.cache

import jp.talvoza.domain.identity.ChunkId

/** A cached/temporarily-held chunk. */
data class CachedChunk(
    val chunkId: ChunkId,
    val hash: String,
    val sizeBytes: Int,
    val storedAtMs: Long,
    val payload: ByteArray? = null,
)
