/*
 * Carries one frame across the transport boundary, with value equality that compares the payload
 * bytes by content rather than by array identity.
 */
package jp.talvoza.transport.api

import jp.talvoza.domain.identity.PeerId

/**
 * FSMP frame envelope as it crosses a transport boundary.
 *
 * `fromPeerId` may be left null.
 */
public data class FsmpTransportFrame(
    public val streamId: Long,
    public val sequence: Long,
    public val flags: Int,
    public val payload: ByteArray,
    public val fromPeerId: PeerId? = null,
) {
    override fun equals(other: Any?): Boolean {
        return other is FsmpTransportFrame &&
            other.streamId == streamId &&
            other.sequence == sequence &&
            other.flags == flags &&
            other.payload.contentEquals(payload) &&
            other.fromPeerId == fromPeerId
    }

    /**
     * fromPeerId is left out of the hash; frames equal under equals still hash alike, while frames
     * differing only in sender share a bucket.
     */
    override fun hashCode(): Int {
        var result = streamId.hashCode()
        result = 31 * result + sequence.hashCode()
        result = 31 * result + flags
        result = 31 * result + payload.contentHashCode()
        return result
    }
}
