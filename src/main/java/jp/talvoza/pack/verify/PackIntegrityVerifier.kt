/*
 * Recomputes the SHA-256 of each pack entry's bytes with Okio and compares it with the hex digest
 * stored in the index. verify walks every index entry and reports the paths that do not match, and
 * computeSha256Hex is also called directly for the manifest check.
 */
package jp.talvoza.pack.verify

import jp.talvoza.pack.model.TalvoZaPack
import okio.Buffer
import okio.HashingSink
import okio.blackholeSink

/**
 * Verifies SHA-256 integrity of pack entries against the index.
 */
object PackIntegrityVerifier {

    fun verify(pack: TalvoZaPack): IntegrityVerificationResult {
        val mismatched = mutableListOf<String>()

        for (entry in pack.index.entries) {
            // Index entries with no bytes in entryBytes are skipped, so missing data never counts
            // as a mismatch.
            val bytes = pack.entryBytes[entry.path] ?: continue
            val actualHash = computeSha256Hex(bytes)
            // Hex digests are compared without regard to case, so "AB" matches "ab".
            if (!actualHash.equals(entry.sha256Hex, ignoreCase = true)) {
                mismatched += entry.path
            }
        }

        return IntegrityVerificationResult(
            pass = mismatched.isEmpty(),
            mismatchedEntries = mismatched,
            errors = if (mismatched.isNotEmpty()) {
                mismatched.map { "Hash mismatch for entry: $it" }
            } else {
                emptyList()
            },
        )
    }

    fun verifyEntry(bytes: ByteArray, expectedSha256Hex: String): Boolean {
        val actual = computeSha256Hex(bytes)
        return actual.equals(expectedSha256Hex, ignoreCase = true)
    }

    fun computeSha256Hex(bytes: ByteArray): String {
        val buffer = Buffer().also { it.write(bytes) }
        // The bytes flow into a sink that discards them, and only the running digest is kept.
        val hashingSink = HashingSink.sha256(blackholeSink())
        buffer.readAll(hashingSink)
        return hashingSink.hash.hex()
    }
}
