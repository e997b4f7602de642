/*
 * Hashes each path's bytes into manifest entries, and reduces a whole manifest to one digest over
 * its "path:digest" lines.
 */
package jp.talvoza.crypto

object ManifestHasher {
    fun hashManifest(entries: List<ManifestEntry>): String {
        // Sorting by path makes the digest independent of list order, so two manifests with the
        // same entries hash equally.
        val canonical = entries.sortedBy { it.path }.joinToString(separator = "\n") { "${it.path}:${it.sha256Hex}" }
        return HashingService.sha256Hex(canonical.encodeToByteArray())
    }

    fun buildManifest(entries: List<Pair<String, ByteArray>>): List<ManifestEntry> =
        entries.map { (path, data) -> ManifestEntry(path = path, sha256Hex = HashingService.sha256Hex(data)) }
}
