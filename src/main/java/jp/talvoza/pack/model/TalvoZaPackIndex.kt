/*
 * Serializable index pairing a manifest hash string with entry descriptors and integrity data, via
 * kotlinx.serialization.
 */
package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

@Serializable
data class TalvoZaPackIndex(
    val manifestSha256Hex: String,
    val entries: List<PackEntryDescriptor>,
    val integrity: PackIntegrity
)
