/*
 * Holds Compose-observable home-screen state, rebuilt by refresh from caller-supplied counts or,
 * where omitted, from the store.
 */
package jp.talvoza.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.ui.store.TalvoZaAppStore

class HomeViewModel(
    private val store: TalvoZaAppStore = TalvoZaAppStore(),
) {
    /**
     * Zeros until refresh first runs, since refresh is the only writer.
     */
    var summary by mutableStateOf(HomeSummary(0, 0, 0))
        private set

    var lastActivityId by mutableStateOf<ActivityId?>(null)
        private set

    /** Counts not passed in are taken from the store; open tasks are agenda items not yet done. */
    fun refresh(
        activities: Int? = null,
        notes: Int? = null,
        openTasks: Int? = null,
    ) {
        val activityCount = activities ?: store.activities.size
        val noteCount = notes ?: store.notes.size
        // Each argument overrides its own count, so openTasks = 0 with the others null still reads
        // activities and notes from the store.
        val openTaskCount = openTasks ?: store.agendaItems.count { !it.done }
        summary = HomeSummary(activityCount = activityCount, noteCount = noteCount, taskOpen = openTaskCount)
        // Always read from the store, even when a count is passed in, and null when the store has
        // no activities.
        lastActivityId = store.activities.lastOrNull()?.id
    }

    fun quickGreeting(): String {
        return "Welcome to TalvoZa"
    }
}
