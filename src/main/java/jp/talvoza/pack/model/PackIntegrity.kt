/*
 * Serializable hash record for a pack, with an optional signature.
 */
package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

@Serializable
data class PackIntegrity(
    val algorithm: String,
    val hashHex: String,
    val signatureHex: String? = null,
) {
    /**
     * Case-insensitive, so "AB12" matches "ab12"; algorithm and signature are ignored.
     */
    fun isValid(expectedHash: String): Boolean = hashHex.equals(expectedHash, ignoreCase = true)
}
