/*
 * Pack-level entry points that forward unchanged to ManifestVerifier for per-file or
 * whole-manifest checks.
 */
package jp.talvoza.crypto

object PackIntegrityVerifier {
    fun verifyPack(manifest: List<ManifestEntry>, data: List<Pair<String, ByteArray>>): Boolean =
        ManifestVerifier.verify(manifest, data)

    fun verifyPackHash(manifest: List<ManifestEntry>, expectedHash: String): Boolean =
        ManifestVerifier.verifyManifestHash(manifest, expectedHash)
}
