package jp.talvoza.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 for keyed integrity, using the JDK `javax.crypto.Mac("HmacSHA256")`.
 * The tag is rendered as lowercase hex.
 */
object HmacService {

    /** Returns the lowercase-hex HMAC-SHA256 tag (64 chars) of [data] under [key]. */
    fun hmacSha256Hex(key: ByteArray, data: ByteArray): String {
        // New Mac per call, so concurrent callers never share state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val macBytes = mac.doFinal(data)
        // Each byte is rendered as two unsigned hex digits (-1 gives "ff"), so 32 bytes give 64
        // chars.
        return macBytes.joinToString("") { "%02x".format(it) }
    }
}
