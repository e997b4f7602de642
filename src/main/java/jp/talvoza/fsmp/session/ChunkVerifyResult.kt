/*
 * Outcomes for one chunk: stored, duplicate, or one of three rejections.
 */
package jp.talvoza.fsmp.session

enum class ChunkVerifyResult {
    STORED,
    DUPLICATE,
    REJECTED_HASH_MISMATCH,
    REJECTED_UNKNOWN_PACK,
    REJECTED_INDEX_OUT_OF_RANGE,
}
