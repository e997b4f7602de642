package jp.talvoza.fsmp.error

/**
 * Structured protocol error: an [FsmpErrorCode] plus a free-form detail message.
 */
data class FsmpError(val code: FsmpErrorCode, val detail: String) {
    /**
     * Code prints as at least two hex digits, so 2 becomes 0x02.
     */
    override fun toString(): String =
        "FsmpError(0x${code.code.toString(16).padStart(2, '0')} ${code.name}: $detail)"
}
