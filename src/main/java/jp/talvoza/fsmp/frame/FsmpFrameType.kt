/*
 * Maps each frame kind to its one-byte wire code; fromCode returns null for an unknown code, which
 * the decoder then rejects.
 */
package jp.talvoza.fsmp.frame

enum class FsmpFrameType(val code: Byte) {
    DATA(1),
    ACK(2),
    REPAIR(3),
    CONTROL(4),
    ADVERTISE(5),
    ;

    companion object {
        fun fromCode(code: Byte): FsmpFrameType? = entries.firstOrNull { it.code == code }
    }
}
