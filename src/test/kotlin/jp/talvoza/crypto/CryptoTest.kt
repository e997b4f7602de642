/*
 * Checks the crypto helpers used for packs: key derivation through HMAC, authenticated encryption
 * of content under a derived key and nonce, and sha256 checks. It also checks manifest building
 * and verification, which bind named data to their hashes and the manifest to a single hash of its
 * own.
 */
package jp.talvoza.crypto

import javax.crypto.AEADBadTagException
import org.junit.jupiter.api.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class CryptoTest {

    @Test
    fun `content encrypted with a derived key decrypts, and a tampered ciphertext is refused`() {
        val key = ContentKeyService.deriveKey("master".encodeToByteArray(), "pack-1".encodeToByteArray())
        // The derived key is the HMAC of the master over the context bytes, so its hex equals
        // CryptoService.hmac's output.
        assertEquals(CryptoService.hmac("master".encodeToByteArray(), "pack-1".encodeToByteArray()), key.toHexString())
        val nonce = ContentKeyService.generateNonce()
        val plain = "探究活動 notes".encodeToByteArray()
        val sealed = ContentKeyService.encryptContent(key, nonce, plain)
        // The sealed output is the plaintext plus a 16-byte tag and holds no nonce, so the same
        // nonce must be passed to decrypt.
        assertEquals(plain.size + 16, sealed.size)
        assertContentEquals(plain, ContentKeyService.decryptContent(key, nonce, sealed))

        // Flipping one bit of the ciphertext must fail the tag check instead of yielding altered
        // plaintext.
        sealed[0] = (sealed[0].toInt() xor 1).toByte()
        assertFailsWith<AEADBadTagException> { ContentKeyService.decryptContent(key, nonce, sealed) }
    }

    @Test
    fun `hmac matches the RFC 4231 vector`() {
        // A known-answer pair for HMAC-SHA256 with a short key.
        assertEquals(
            "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            CryptoService.hmac("Jefe".encodeToByteArray(), "what do ya want for nothing?".encodeToByteArray()),
        )
    }

    @Test
    fun `sha256 check ignores the case of the expected hex`() {
        val data = "abc".encodeToByteArray()
        // The expected hex is upper case and still matches, so the comparison ignores case.
        assertTrue(CryptoService.verify(data, "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"))
        assertFalse(CryptoService.verify("abd".encodeToByteArray(), CryptoService.hash(data)))
    }

    @Test
    fun `manifest verification ties data to the manifest and the manifest to its hash`() {
        val data = listOf("a.org" to "one".encodeToByteArray(), "b.org" to "two".encodeToByteArray())
        val manifest = ManifestHasher.buildManifest(data)
        // The order of the data list doesn't matter. A changed byte, a renamed entry or a missing
        // entry each fail verification.
        assertTrue(PackIntegrityVerifier.verifyPack(manifest, data.reversed()))
        assertFalse(PackIntegrityVerifier.verifyPack(manifest, listOf(data[0], "b.org" to "tw0".encodeToByteArray())))
        assertFalse(PackIntegrityVerifier.verifyPack(manifest, listOf(data[0], "c.org" to "two".encodeToByteArray())))
        assertFalse(PackIntegrityVerifier.verifyPack(manifest, data.take(1)))

        val hash = ManifestHasher.hashManifest(manifest)
        // The manifest hash doesn't depend on entry order. Replacing one entry's hash with another
        // entry's value breaks it.
        assertTrue(PackIntegrityVerifier.verifyPackHash(manifest.reversed(), hash))
        assertFalse(PackIntegrityVerifier.verifyPackHash(listOf(manifest[0], manifest[1].copy(sha256Hex = manifest[0].sha256Hex)), hash))
    }
}
