/*
 * Chunk id wrapper, so it can't be passed as another id.
 */
package jp.talvoza.domain.identity

data class ChunkId(val value: String)
