/*
 * Stores a pack as archive entries: manifest.json and index.json as JSON text, then each entry's
 * bytes under its own path, and for a KzipPackArchive nothing reaches the file until close.
 */
package jp.talvoza.pack.archive

import jp.talvoza.pack.model.TalvoZaPack
import jp.talvoza.pack.model.TalvoZaPackIndex
import jp.talvoza.pack.model.TalvoZaPackManifest
import kotlinx.serialization.json.Json

/**
 * Writes an TalvoZaPack to a PackArchive.
 */
object TalvoZaPackWriter {
    private val json = Json {
        ignoreUnknownKeys = true
        // Properties left at their default values are omitted from the written JSON.
        encodeDefaults = false
    }

    fun write(archive: PackArchive, pack: TalvoZaPack) {
        val manifestBytes = json.encodeToString(TalvoZaPackManifest.serializer(), pack.manifest).encodeToByteArray()
        val indexBytes = json.encodeToString(TalvoZaPackIndex.serializer(), pack.index).encodeToByteArray()
        archive.writeEntry("manifest.json", manifestBytes)
        archive.writeEntry("index.json", indexBytes)
        // Entry paths are written as given, without checking them against the index.
        pack.entryBytes.forEach { (path, bytes) -> archive.writeEntry(path, bytes) }
    }

    /**
     * Writes using the provided entries map alongside the manifest and index.
     */
    fun writeFromEntries(archive: PackArchive, manifest: TalvoZaPackManifest, index: TalvoZaPackIndex, entries: Map<String, ByteArray>) {
        write(archive, TalvoZaPack(manifest, index, entries))
    }
}
