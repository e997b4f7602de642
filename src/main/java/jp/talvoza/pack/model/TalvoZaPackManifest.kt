package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

/**
 * Top-level metadata at the root of every TalvoZa‑Pack.
 */
@Serializable
data class TalvoZaPackManifest(
    val version: PackVersion = PackVersion.CURRENT,
    /** パックの内容種別。 */
    val packType: PackType,
    val createdEpochMs: Long,
    val sourceCommitSha: String? = null,
    val authorId: String? = null,
    val entryDescriptors: List<PackEntryDescriptor> = emptyList(),
    val metadata: Map<String, String> = emptyMap()
)
