/*
 * Calls a callback in a loop on the given scope after a fixed pause, passing a tick count that
 * keeps growing across restarts.
 */
package jp.talvoza.fsmp.runtime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FsmpScheduler(
    private val scope: CoroutineScope,
    private val tickIntervalMs: Long = 1000L
) {
    private var job: Job? = null
    private var ticks = 0L

    fun start(onTick: suspend (Long) -> Unit): Job {
        stop()
        job = scope.launch {
            while (true) {
                // The pause starts only after the previous callback returns, so a slow callback
                // stretches the period.
                delay(tickIntervalMs)
                ticks += 1
                onTick(ticks)
            }
        }
        return job!!
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    fun tickCount(): Long = ticks
}
