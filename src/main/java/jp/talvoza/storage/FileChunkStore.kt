/*
 * Stores each chunk as a file named by its hex key in a chunks directory under the root, returning
 * null for keys with no file and ignoring deletes of missing keys.
 */
package jp.talvoza.storage

import okio.FileSystem
import okio.Path
import okio.buffer

class FileChunkStore(private val root: Path) : ChunkStore {
    private val fs = FileSystem.SYSTEM
    private val dir = root.resolve("chunks")

    override suspend fun putChunk(hashHex: String, bytes: ByteArray) {
        fs.createDirectories(dir)
        val f = dir.resolve(hashHex)
        // A put for a key whose file already exists changes nothing, so a chunk is never
        // overwritten.
        if (fs.exists(f)) return
        // Write to a temp file first so readers never see a partial chunk.
        val tmp = dir.resolve("$hashHex.tmp")
        fs.sink(tmp, false).buffer().use { it.write(bytes) }
        fs.atomicMove(tmp, f)
    }

    override suspend fun getChunk(hashHex: String): ByteArray? {
        val f = dir.resolve(hashHex)
        if (!fs.exists(f)) return null
        return fs.source(f).buffer().use { it.readByteArray() }
    }

    override suspend fun deleteChunk(hashHex: String) {
        val f = dir.resolve(hashHex)
        if (fs.exists(f)) fs.delete(f)
    }
}
