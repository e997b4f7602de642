package jp.talvoza.pack.archive

/**
 * Archive abstraction for storing pack entries by path.
 */
interface PackArchive {
    fun writeEntry(path: String, bytes: ByteArray)
    /**
     * Returns null when no entry has this path.
     */
    fun readEntry(path: String): ByteArray?
    fun listEntries(): List<String>
    /**
     * KzipPackArchive writes its file here.
     */
    fun close()
}
