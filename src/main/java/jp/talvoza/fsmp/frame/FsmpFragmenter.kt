/*
 * Splits a payload into DATA frames of at most frameSizeBytes bytes each, numbered from sequence
 * 0, with only the final frame carrying the last-fragment flag. It also picks which pending frames
 * may still be resent, based on a count of attempts per sequence.
 */
package jp.talvoza.fsmp.frame

class FsmpFragmenter(
    private val frameSizeBytes: Int = 16 * 1024,
    private val retransmitMax: Int = 3,
) {
    fun fragment(streamId: Long, payload: ByteArray): List<FsmpFrame> {
        // An empty payload still yields one empty frame with sequence 0 and the last flag, so the
        // receiver can complete the stream.
        if (payload.isEmpty()) {
            return listOf(FsmpFrameEncoder.dataFrame(streamId, 0, byteArrayOf(), FsmpFrameHeader.FLAG_LAST_FRAGMENT))
        }
        val frames = mutableListOf<FsmpFrame>()
        var offset = 0
        var seq = 0L
        while (offset < payload.size) {
            // With the 16384 default, 40000 bytes become chunks of 16384, 16384 and 7232 with
            // sequences 0 to 2.
            val end = minOf(offset + frameSizeBytes, payload.size)
            val chunk = payload.copyOfRange(offset, end)
            val last = end >= payload.size
            val flags = if (last) FsmpFrameHeader.FLAG_LAST_FRAGMENT else 0
            frames += FsmpFrameEncoder.dataFrame(streamId, seq, chunk, flags)
            offset = end
            seq++
        }
        return frames
    }

    /**
     * A sequence missing from attempts counts as 0 tries, so its frame is always kept.
     */
    fun retransmitFrames(pending: List<FsmpFrame>, attempts: Map<Long, Int>): List<FsmpFrame> =
        pending.filter { (attempts[it.header.sequence] ?: 0) < retransmitMax }
}
