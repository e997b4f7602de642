@file:JvmName("NabuBlockStoreAdapterKt")

package jp.talvoza.contentstore.jvm

/**
 * Two hex chars per byte, e.g. "0aff" gives [0x0a, 0xff]; with an odd length the last char is
 * dropped.
 */
internal fun String.hexToBytes(): ByteArray = ByteArray(length / 2) { i ->
    ((Character.digit(this[2 * i], 16) shl 4) + Character.digit(this[2 * i + 1], 16)).toByte()
}
