package jp.talvoza.crypto

/**
 * Top-level facade for all cryptographic operations in TalvoZa.
 *
 * Delegates to specialised services ([HashingService], [HmacService],
 * [IntegrityVerifier], [AesGcmCipher]) so callers can use a single
 * entry point for hashing, verification, HMAC, and AEAD encryption.
 */
object CryptoService {

    /** Returns the SHA-256 hex digest of [data]. */
    fun hash(data: ByteArray): String = HashingService.sha256Hex(data)

    /** Returns `true` if the SHA-256 of [data] matches [expectedHex]. */
    fun verify(data: ByteArray, expectedHex: String): Boolean =
        IntegrityVerifier.verify(data, expectedHex)

    /** Returns the HMAC-SHA256 hex tag of [data] under [key]. */
    fun hmac(key: ByteArray, data: ByteArray): String =
        HmacService.hmacSha256Hex(key, data)

    /** Encrypts [plaintext] with AES-256-GCM using [key] and [nonce]. */
    fun encrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray =
        AesGcmCipher().encrypt(key, nonce, plaintext)

    /** Decrypts [ciphertext] with AES-256-GCM using [key] and [nonce]. */
    fun decrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray =
        AesGcmCipher().decrypt(key, nonce, ciphertext)
}
