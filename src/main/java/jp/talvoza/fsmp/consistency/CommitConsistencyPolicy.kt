package jp.talvoza.fsmp.consistency

/**
 * Compares a manifest hash with the manifest commit hash. A non-equal result
 * is returned as [CommitConsistencyResult.MISMATCH]; the caller decides how to react.
 */
class CommitConsistencyPolicy {

    fun verify(
        manifestHash: String?,
        commitManifestHash: String?
    ): CommitConsistencyResult {
        // Either hash missing gives UNKNOWN, so two nulls are never reported as consistent.
        if (manifestHash == null || commitManifestHash == null) {
            return CommitConsistencyResult.UNKNOWN
        }
        // Exact, case-sensitive string equality.
        return if (manifestHash == commitManifestHash) {
            CommitConsistencyResult.CONSISTENT
        } else {
            CommitConsistencyResult.MISMATCH
        }
    }

    /**
     * Checks that every advertised manifest hash matches the pack's manifest hash.
     * Any differing hash yields [CommitConsistencyResult.MISMATCH]; an empty list
     * yields [CommitConsistencyResult.UNKNOWN].
     */
    fun verifyPack(
        packManifestHash: String,
        advertisedHashes: List<String>
    ): CommitConsistencyResult {
        // all() is true on an empty list, so without this check no advertisements would read as
        // CONSISTENT.
        if (advertisedHashes.isEmpty()) return CommitConsistencyResult.UNKNOWN
        val allMatch = advertisedHashes.all { it == packManifestHash }
        return if (allMatch) CommitConsistencyResult.CONSISTENT else CommitConsistencyResult.MISMATCH
    }
}
