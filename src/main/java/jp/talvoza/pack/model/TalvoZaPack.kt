/*
 * Bundles a manifest and its index with raw entry contents held as byte arrays keyed by string.
 */
package jp.talvoza.pack.model

data class TalvoZaPack(
    val manifest: TalvoZaPackManifest,
    val index: TalvoZaPackIndex,
    val entryBytes: Map<String, ByteArray>
)
