/*
 * Collects DATA fragments keyed by sequence number alone. Once the last-flagged fragment has
 * arrived and the sequences run unbroken from 0, it concatenates them in order into one array,
 * which assembled() then returns.
 */
package jp.talvoza.fsmp.frame

class FsmpReassembler {
    private val fragments = HashMap<Long, FsmpFrame>()
    private var completed: ByteArray? = null
    private var sawLast = false

    fun accept(frame: FsmpFrame): Boolean {
        // After completion, every further frame is reported as accepted and ignored.
        if (completed != null) return true
        if (frame.header.type != FsmpFrameType.DATA) return false
        // A repeated sequence replaces the earlier fragment.
        fragments[frame.header.sequence] = frame
        if (frame.header.flags and FsmpFrameHeader.FLAG_LAST_FRAGMENT != 0) sawLast = true
        if (sawLast && contiguous()) {
            val ordered = fragments.keys.sorted().map { fragments.getValue(it) }
            val total = ordered.sumOf { it.payload.size }
            val out = ByteArray(total)
            var p = 0
            for (f in ordered) {
                f.payload.copyInto(out, p)
                p += f.payload.size
            }
            completed = out
            return true
        }
        return false
    }

    fun assembled(): ByteArray? = completed

    fun isDuplicate(sequence: Long): Boolean = sequence in fragments

    /**
     * True only when the sorted keys are exactly 0 to n-1; {0, 2} keeps waiting until 1 arrives.
     */
    private fun contiguous(): Boolean {
        var expected = 0L
        for (seq in fragments.keys.sorted()) {
            if (seq != expected) return false
            expected++
        }
        return true
    }
}
