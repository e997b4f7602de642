/*
 * Rebuilds a pack from an archive: it returns null when manifest.json or index.json is absent, and
 * otherwise decodes both and loads each path the index lists.
 */
package jp.talvoza.pack.archive

import jp.talvoza.pack.model.TalvoZaPack
import jp.talvoza.pack.model.TalvoZaPackIndex
import jp.talvoza.pack.model.TalvoZaPackManifest
import kotlinx.serialization.json.Json

/**
 * Reads an TalvoZaPack from a PackArchive.
 */
object TalvoZaPackReader {
    /**
     * Unknown keys in either JSON are ignored rather than failing decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    fun read(archive: PackArchive): TalvoZaPack? {
        val mBytes = archive.readEntry("manifest.json") ?: return null
        val iBytes = archive.readEntry("index.json") ?: return null
        val manifest = json.decodeFromString(TalvoZaPackManifest.serializer(), mBytes.decodeToString())
        val index = json.decodeFromString(TalvoZaPackIndex.serializer(), iBytes.decodeToString())
        val entryBytes = mutableMapOf<String, ByteArray>()
        index.entries.forEach { d ->
            val bytes = archive.readEntry(d.path) ?: return@forEach
            entryBytes[d.path] = bytes
        }
        return TalvoZaPack(manifest, index, entryBytes)
    }
}
