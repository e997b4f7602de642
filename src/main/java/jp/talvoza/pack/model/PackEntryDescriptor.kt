package jp.talvoza.pack.model

import kotlinx.serialization.Serializable

/** Descriptor for a single entry inside the archive. */
@Serializable
data class PackEntryDescriptor(
    val path: String,
    val uncompressedSize: Long,
    val compressedSize: Long,
    val sha256Hex: String,
    val compression: String = "DEFLATE",
)
