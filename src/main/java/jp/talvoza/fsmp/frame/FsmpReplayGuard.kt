package jp.talvoza.fsmp.frame

/**
 * Sliding-window replay guard.
 *
 * A message is a replay if its sequence number was already seen or it falls below
 * the window. Memory is bounded at `window * 2` (allows out-of-order delivery up to window).
 */
class FsmpReplayGuard(private val window: Int = 256) {
    private val seen: HashMap<Long, Long> = HashMap()
    private var maxSequence: Long = -1L

    /** Returns false if the sequence is a replay (already seen or too old). */
    fun accept(sequence: Long): Boolean {
        if (seen.containsKey(sequence)) return false
        // With window 256 and maxSequence 1000, anything at or below 744 is rejected.
        if (maxSequence >= 0 && sequence <= (maxSequence - window.toLong())) {
            return false
        }
        seen[sequence] = sequence
        if (sequence > maxSequence) maxSequence = sequence

        // GC: discard entries that slid out of window
        if (seen.size > window * 2) {
            val cutoff = maxSequence - window.toLong()
            seen.keys.removeAll { it < cutoff }
        }
        return true
    }

    /**
     * Delegates to accept, so checking also records the sequence; a second check reports a replay.
     */
    fun isReplay(sequence: Long): Boolean = !accept(sequence)
}
