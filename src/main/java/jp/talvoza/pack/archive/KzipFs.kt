/*
 * Reads and writes whole files as byte arrays through the okio system file system.
 */
package jp.talvoza.pack.archive

import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

object KzipFs {
    fun write(path: String, bytes: ByteArray) {
        val p = path.toPath()
        // Closing the buffered sink through use flushes the bytes to the file.
        FileSystem.SYSTEM.sink(p).buffer().use { sink -> sink.write(bytes) }
    }

    fun readBytes(path: String): ByteArray {
        val p = path.toPath()
        return FileSystem.SYSTEM.source(p).buffer().use { src -> src.readByteArray() }
    }
}
