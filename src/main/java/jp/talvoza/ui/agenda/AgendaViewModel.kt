/*
 * Exposes the store's agenda items with toggle, per-day and overdue queries, reading the store
 * fresh on every call.
 */
package jp.talvoza.ui.agenda

import jp.talvoza.domain.calendar.AgendaItem
import jp.talvoza.ui.store.TalvoZaAppStore
import kotlinx.datetime.LocalDateTime

class AgendaViewModel(private val store: TalvoZaAppStore = TalvoZaAppStore()) {
    val items: List<AgendaItem>
        get() = store.agendaItems

    fun toggleDone(id: String) = store.toggleAgendaDone(id)

    /**
     * Compares only the date part of the argument, so the time it carries is ignored.
     */
    fun forDate(date: LocalDateTime): List<AgendaItem> =
        store.agendaItems.filter { it.scheduledAt.date == date.date }.sortedBy { it.scheduledAt.toString() }

    fun overdue(now: LocalDateTime): List<AgendaItem> =
        store.agendaItems.filter { !it.done && it.scheduledAt < now }
}
