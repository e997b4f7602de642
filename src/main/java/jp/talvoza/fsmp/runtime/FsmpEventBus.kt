/*
 * Broadcasts events to current collectors with no replay, so late subscribers miss earlier events.
 */
package jp.talvoza.fsmp.runtime

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class FsmpEventBus(private val bufferCapacity: Int = 64) {
    private val _events = MutableSharedFlow<FsmpEvent>(replay = 0, extraBufferCapacity = bufferCapacity)
    val events: SharedFlow<FsmpEvent> = _events

    /**
     * Returns false instead of suspending when the buffer is full behind a slow collector.
     */
    fun tryEmit(event: FsmpEvent): Boolean = _events.tryEmit(event)

    suspend fun emit(event: FsmpEvent) {
        _events.emit(event)
    }
}
