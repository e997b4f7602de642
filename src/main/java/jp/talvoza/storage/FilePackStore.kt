/*
 * Keeps each pack container as a file named by its id in a packs directory under the root,
 * returning null for ids with no file.
 */
package jp.talvoza.storage

import okio.FileSystem
import okio.Path
import okio.buffer

class FilePackStore(private val root: Path) : PackStore {
    private val fs = FileSystem.SYSTEM
    private val dir = root.resolve("packs")

    override suspend fun putPack(packId: String, container: ByteArray) {
        fs.createDirectories(dir)
        val f = dir.resolve(packId)
        // Overwrites any earlier pack with this id.
        fs.sink(f, false).buffer().use { it.write(container) }
    }

    override suspend fun getPack(packId: String): ByteArray? {
        val f = dir.resolve(packId)
        if (!fs.exists(f)) return null
        return fs.source(f).buffer().use { it.readByteArray() }
    }
}
