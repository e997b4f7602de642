/*
 * Checks data against a manifest by rehashing it into entries and matching them by path, or checks
 * a manifest against an expected overall digest.
 */
package jp.talvoza.crypto

object ManifestVerifier {
    fun verify(manifest: List<ManifestEntry>, actualData: List<Pair<String, ByteArray>>): Boolean {
        val actualEntries = ManifestHasher.buildManifest(actualData)
        return verifyEntries(manifest, actualEntries)
    }

    fun verifyEntries(expected: List<ManifestEntry>, actual: List<ManifestEntry>): Boolean {
        // The count check rejects extra actual files that the per-path loop below would not
        // notice.
        if (expected.size != actual.size) return false
        val byPath = actual.associateBy { it.path }
        // A path missing from actual gives null, which never equals a digest string.
        return expected.all { entry -> byPath[entry.path]?.sha256Hex == entry.sha256Hex }
    }

    fun verifyManifestHash(manifest: List<ManifestEntry>, expectedHash: String): Boolean =
        ManifestHasher.hashManifest(manifest) == expectedHash
}
