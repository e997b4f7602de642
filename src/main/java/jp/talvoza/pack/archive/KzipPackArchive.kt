/*
 * Keeps archive entries in an in-memory map keyed by path: open loads every entry from the file at
 * once, create starts empty, and nothing reaches disk until close serializes the whole map back to
 * the same path. Integers in the envelope are big-endian, as okio writes them, and names are
 * UTF-8.
 */
package jp.talvoza.pack.archive

import okio.Buffer

/**
 * Minimal archive with a simple binary envelope:
 * MAGIC (Int) | nEntries (Int) | [ nameLen (Int) | nameBytes | dataLen (Int) | dataBytes ]*
 */
class KzipPackArchive private constructor(private val filePath: String?): PackArchive {
    /**
     * Insertion-ordered, so close writes entries in the order they were first added, and writing
     * an existing path replaces its bytes in place.
     */
    private val entries = mutableMapOf<String, ByteArray>()
    private var closed = false

    companion object {
        private const val MAGIC = 1263223888

        fun create(path: String): KzipPackArchive = KzipPackArchive(path)

        fun open(path: String): KzipPackArchive {
            val archive = KzipPackArchive(path)
            val buffer = Buffer()
            buffer.write(KzipFs.readBytes(path))
            buffer.use { s ->
                val magic = s.readInt()
                check(magic == MAGIC) { "not a kzip archive: $path" }
                val n = s.readInt()
                check(n >= 0) { "invalid entry count in kzip archive: $path" }
                repeat(n) {
                    val nameLen = s.readInt()
                    // Bounding lengths by the bytes left turns a truncated or corrupt file into a
                    // clear IllegalStateException instead of a failed read.
                    check(nameLen >= 0 && nameLen.toLong() <= s.size) { "invalid entry name length in kzip archive: $path" }
                    val name = s.readByteArray(nameLen.toLong()).decodeToString()
                    val dataLen = s.readInt()
                    check(dataLen >= 0 && dataLen.toLong() <= s.size) { "invalid entry data length in kzip archive: $path" }
                    val data = s.readByteArray(dataLen.toLong())
                    // A name repeated in the file keeps its last data.
                    archive.entries[name] = data
                }
            }
            return archive
        }
    }

    override fun writeEntry(path: String, bytes: ByteArray) {
        entries[path] = bytes
    }

    override fun readEntry(path: String): ByteArray? = entries[path]

    override fun listEntries(): List<String> = entries.keys.toList()

    override fun close() {
        // A second close returns without rewriting the file.
        if (closed) return
        closed = true
        val path = requireNotNull(filePath) { "archive not backed by a file" }
        val buffer = Buffer()
        buffer.writeInt(MAGIC)
        buffer.writeInt(entries.size)
        entries.forEach { (name, data) ->
            val nameBytes = name.encodeToByteArray()
            buffer.writeInt(nameBytes.size)
            buffer.write(nameBytes)
            buffer.writeInt(data.size)
            buffer.write(data)
        }
        KzipFs.write(path, buffer.readByteArray())
    }
}
