package jp.talvoza.crypto

import okio.ByteString

/**
 * Computes SHA-256 over in-memory byte payloads using okio's `HashingSink`.
 * The digest is computed by writing the bytes through a hashing sink into a
 * `blackholeSink` and reading the resulting hash.
 */
object HashingService {

    /** Returns the lowercase-hex SHA-256 of [bytes] (64 chars). */
    fun sha256Hex(bytes: ByteArray): String = sha256(bytes).hex()

    /** Returns the SHA-256 [ByteString] (raw bytes) of [bytes]. */
    fun sha256(bytes: ByteArray): ByteString {
        val source = okio.Buffer().apply { write(bytes) }
        val hashingSink = okio.HashingSink.sha256(okio.blackholeSink())
        // Drains the buffer through the hash; the digest is only read after every byte is written.
        source.readAll(hashingSink)
        return hashingSink.hash
    }
}
