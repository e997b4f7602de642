/*
 * Runs the version, manifest hash, entry hash, commit and path checks on a pack and gathers their
 * messages into one result. Each check runs even after an earlier one fails, so all problems are
 * reported together. Commit mismatches become warnings and never affect pass, while the other
 * checks add errors.
 */
package jp.talvoza.pack.verify

import jp.talvoza.pack.model.TalvoZaPack
import jp.talvoza.pack.model.TalvoZaPackManifest
import jp.talvoza.pack.model.PackVersion
import kotlinx.serialization.json.Json

/**
 * Unified verifier that orchestrates all verification checks on a pack.
 */
object TalvoZaPackVerifier {

    /**
     * Used only to re-encode the manifest, so step 2 passes only if the index hash was taken over
     * exactly the same JSON text, with the same field order and formatting.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun verify(pack: TalvoZaPack): PackVerificationResult {
        val errors = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        // 1. Version compatibility
        if (pack.manifest.version < PackVersion.MIN_COMPATIBLE) {
            errors += "Pack version ${pack.manifest.version} is below minimum compatible ${PackVersion.MIN_COMPATIBLE}"
        }

        // 2. Manifest-index consistency (re-hash the manifest JSON)
        val manifestBytes = json.encodeToString(TalvoZaPackManifest.serializer(), pack.manifest).encodeToByteArray()
        val manifestHash = PackIntegrityVerifier.computeSha256Hex(manifestBytes)
        if (!manifestHash.equals(pack.index.manifestSha256Hex, ignoreCase = true)) {
            errors += "Manifest SHA-256 mismatch between manifest and index"
        }

        // 3. Integrity hashes
        val integrityResult = PackIntegrityVerifier.verify(pack)
        if (!integrityResult.pass) {
            errors += integrityResult.errors
        }

        // 4. Commit consistency
        val consistencyResult = CommitConsistencyVerifier.verify(pack)
        if (!consistencyResult.pass) {
            // Added as warnings, so a commit mismatch alone never makes pass false.
            warnings += consistencyResult.errors
        }

        // 5. Path safety
        val paths = pack.index.entries.map { it.path }
        val pathResult = PackPathValidator.validate(paths)
        if (!pathResult.pass) {
            errors += pathResult.errors
        }

        return PackVerificationResult(
            pass = errors.isEmpty(),
            errors = errors,
            warnings = warnings,
        )
    }
}
