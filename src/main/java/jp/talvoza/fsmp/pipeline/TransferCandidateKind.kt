/*
 * Five labels for a TransferCandidate, stored in its kind field.
 */
package jp.talvoza.fsmp.pipeline

enum class TransferCandidateKind {
    NORMAL,
    REPAIR,
    SATURATION,
    CACHE_REUSE,
    REROUTED,
}
