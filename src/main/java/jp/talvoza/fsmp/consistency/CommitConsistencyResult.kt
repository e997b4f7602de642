package jp.talvoza.fsmp.consistency

/**
 * Result of comparing a manifest hash against the manifest commit hash.
 */
enum class CommitConsistencyResult {
    CONSISTENT,
    MISMATCH,
    /**
     * A hash was missing or none was advertised. This is not a mismatch.
     */
    UNKNOWN
}
