package jp.talvoza.crypto

import java.security.SecureRandom

/**
 * High-level key management service for content operations.
 *
 * Composes [HmacService], [AesGcmCipher], and nonce generation
 * into a single interface for content-key operations such as deriving content keys
 * from a master key, encrypting content, and decrypting content.
 */
object ContentKeyService {

    private const val KEY_LENGTH: Int = 32
    private const val NONCE_LENGTH: Int = 12

    /**
     * Derives a content key from the provided [masterKey] and [context] data
     * using HMAC-SHA256.
     *
     * @param masterKey The master key material.
     * @param context The context bytes used as the HMAC authentication data.
     * @return A 32-byte derived key.
     */
    fun deriveKey(masterKey: ByteArray, context: ByteArray): ByteArray {
        // Deterministic: the same masterKey and context always yield the same key, so context must
        // differ per content item to get distinct keys.
        val macHex = HmacService.hmacSha256Hex(masterKey, context)
        // The key is the 32 raw bytes of the tag, read back from its 64 hex characters.
        return macHex.hexToByteArray().copyOf(KEY_LENGTH)
    }

    /**
     * Generates a random nonce suitable for AEAD encryption.
     *
     * @return A 12-byte randomly generated nonce.
     */
    fun generateNonce(): ByteArray {
        // 12 bytes is the GCM nonce size that AesGcmCipher passes to GCMParameterSpec.
        val nonce = ByteArray(NONCE_LENGTH)
        // Random nonces must still never repeat under one key; GCM loses confidentiality and
        // integrity on reuse.
        SecureRandom().nextBytes(nonce)
        return nonce
    }

    /**
     * Encrypts [plaintext] using AES-256-GCM with the given [key] and [nonce].
     *
     * @param key The 32-byte encryption key.
     * @param nonce The 12-byte nonce.
     * @param plaintext The data to encrypt.
     * @return Ciphertext with the authentication tag appended.
     */
    fun encryptContent(key: ByteArray, nonce: ByteArray, plaintext: ByteArray): ByteArray =
        AesGcmCipher().encrypt(key, nonce, plaintext)

    /**
     * Decrypts [ciphertext] using AES-256-GCM with the given [key] and [nonce].
     *
     * @param key The 32-byte encryption key.
     * @param nonce The 12-byte nonce used during encryption.
     * @param ciphertext The ciphertext with the authentication tag appended.
     * @return The original plaintext.
     */
    fun decryptContent(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray): ByteArray =
        AesGcmCipher().decrypt(key, nonce, ciphertext)
}
