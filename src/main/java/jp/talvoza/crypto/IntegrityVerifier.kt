package jp.talvoza.crypto

/**
 * Integrity verification: checks a payload against an expected SHA-256, and checks a list of
 * payloads against their expected hashes.
 */
object IntegrityVerifier {

    /** True if the SHA-256 of [bytes] equals [expectedSha256Hex] (case-insensitive compare). */
    fun verify(bytes: ByteArray, expectedSha256Hex: String): Boolean =
        HashingService.sha256Hex(bytes) == expectedSha256Hex.lowercase()

    /** Verifies each element against its corresponding expected hash; true when the whole chain matches. */
    fun verifyChain(entries: List<Pair<ByteArray, String>>): Boolean =
        entries.all { (bytes, expected) -> verify(bytes, expected) }
}
