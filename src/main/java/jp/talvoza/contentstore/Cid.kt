/*
 * Identifies content by codec and hex digest, and converts to and from the colon-joined text form.
 */
package jp.talvoza.contentstore

/**
 * Content-ID。コンテンツの論理アドレス（identity）。配置ではない。
 * 形式: "<codec>:<hex digest>"。
 */
data class Cid(val codec: String, val hashHex: String) {
    override fun toString(): String = "$codec:$hashHex"

    companion object {
        const val SHA256_CODEC = "sha256"

        /**
         * The hex is lowercase, two characters per byte, so a 32-byte digest becomes 64
         * characters.
         */
        fun fromSha256(hashBytes: ByteArray): Cid = Cid(SHA256_CODEC, hex(hashBytes))

        fun parse(raw: String): Cid {
            val parts = raw.split(":")
            // Exactly one colon is accepted: "a:b:c" splits into three parts and is rejected.
            require(parts.size == 2) { "invalid cid: $raw" }
            return Cid(parts[0], parts[1])
        }

        private fun hex(bytes: ByteArray): String =
            buildString(bytes.size * 2) {
                bytes.forEach { b ->
                    val v = b.toInt() and 0xFF
                    append("0123456789abcdef"[v shr 4])
                    append("0123456789abcdef"[v and 0x0F])
                }
            }
    }
}
