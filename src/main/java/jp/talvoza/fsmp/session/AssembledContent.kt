/*
 * Pairs assembled bytes with a manifest SHA-256 string and a verification flag.
 */
package jp.talvoza.fsmp.session

data class AssembledContent(
    val bytes: ByteArray,
    val manifestSha256: String,
    val manifestVerified: Boolean,
)
