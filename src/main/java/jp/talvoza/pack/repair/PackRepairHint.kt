/*
 * Serializable record naming one entry to repair, its expected hash and its source.
 */
package jp.talvoza.pack.repair

import kotlinx.serialization.Serializable

@Serializable
data class PackRepairHint(
    val entryPath: String,
    val expectedSha256Hex: String,
    val repairSource: String,
    val priority: Int = 0,
)
