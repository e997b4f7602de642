package jp.talvoza.crypto

/**
 * Thin facade: chunk encryption and decryption go through one AesGcmCipher instance, hashing
 * through HashingService and signing through HmacService.
 */
class KmpCryptoService {
    private val cipher = AesGcmCipher()

    fun encryptChunk(key: ByteArray, nonce: ByteArray, chunk: ByteArray): ByteArray =
        cipher.encrypt(key, nonce, chunk)

    /**
     * Decryption needs the same key and nonce that encryptChunk used for this chunk.
     */
    fun decryptChunk(key: ByteArray, nonce: ByteArray, encrypted: ByteArray): ByteArray =
        cipher.decrypt(key, nonce, encrypted)

    fun hashChunk(chunk: ByteArray): String = HashingService.sha256Hex(chunk)
    fun sign(key: ByteArray, data: ByteArray): String = HmacService.hmacSha256Hex(key, data)
}
