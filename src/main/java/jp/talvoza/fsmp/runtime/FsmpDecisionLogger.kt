/*
 * Stores decision traces up to a fixed capacity, evicting the oldest first, and returns the newest
 * few on request.
 */
package jp.talvoza.fsmp.runtime

import jp.talvoza.fsmp.explain.DecisionTrace

/**
 * Holds a ring-buffer of recent [DecisionTrace] entries.
 */
class FsmpDecisionLogger(private val capacity: Int = 256) {
    private val traces = ArrayDeque<DecisionTrace>()

    fun log(trace: DecisionTrace) {
        traces.addLast(trace)
        while (traces.size > capacity) {
            traces.removeFirst()
        }
    }

    fun logAll(list: List<DecisionTrace>) {
        list.forEach { log(it) }
    }

    /**
     * Returned oldest to newest; a count above the stored size yields every entry.
     */
    fun recent(count: Int = 32): List<DecisionTrace> = traces.takeLast(count)

    fun size(): Int = traces.size
}
