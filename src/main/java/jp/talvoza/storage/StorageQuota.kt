/*
 * Counts used bytes against a limit: a reservation past the limit is refused, and releases floor
 * at zero.
 */
package jp.talvoza.storage

data class StorageQuota(
    val maxBytes: Long,
) {
    var usedBytes: Long = 0L
        private set

    fun tryReserve(bytes: Long): Boolean {
        if (usedBytes + bytes > maxBytes) return false
        usedBytes += bytes
        return true
    }

    fun release(bytes: Long) {
        usedBytes = (usedBytes - bytes).coerceAtLeast(0L)
    }
}
