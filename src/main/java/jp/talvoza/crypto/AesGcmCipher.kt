package jp.talvoza.crypto

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM content encryption and decryption (128-bit tag). Uses JDK `javax.crypto`.
 */
class AesGcmCipher {

    private fun key(key32: ByteArray): SecretKeySpec = SecretKeySpec(key32, "AES")

    /** Encrypts [plaintext] with a 32-byte [key32] and 12-byte [nonce12]; returns ciphertext+tag. */
    fun encrypt(key32: ByteArray, nonce12: ByteArray, plaintext: ByteArray): ByteArray {
        // Fresh Cipher per call, so one AesGcmCipher can be shared across threads.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // Output is plaintext length plus 16 tag bytes. A 16-, 24- or 32-byte key is accepted;
        // other lengths fail here.
        c.init(Cipher.ENCRYPT_MODE, key(key32), GCMParameterSpec(128, nonce12))
        return c.doFinal(plaintext)
    }

    /** Decrypts [ciphertext] (with tag) with the same [key32]/[nonce12]. */
    fun decrypt(key32: ByteArray, nonce12: ByteArray, ciphertext: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, key(key32), GCMParameterSpec(128, nonce12))
        // Throws AEADBadTagException if the tag, key or nonce doesn't match; no plaintext is
        // returned then.
        return c.doFinal(ciphertext)
    }
}
