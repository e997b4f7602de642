/*
 * Keeps events in a map keyed by event id and locks it for each call. The agenda query reads a
 * snapshot through findAllEvents and then filters, sorts and maps it outside the lock.
 */
package jp.talvoza.domain.calendar

/**
 * [CalendarRepository] kept in memory for the running program. The agenda of a day is made from
 * that day's events, in time order.
 */
class InMemoryCalendarRepository : CalendarRepository {
    private val events = LinkedHashMap<String, TalvoZaCalendarEvent>()

    override suspend fun findEventById(id: String): TalvoZaCalendarEvent? = synchronized(events) { events[id] }

    override suspend fun saveEvent(event: TalvoZaCalendarEvent) {
        synchronized(events) { events[event.id] = event }
    }

    override suspend fun deleteEvent(id: String) {
        synchronized(events) { events.remove(id) }
    }

    override suspend fun findAllEvents(): List<TalvoZaCalendarEvent> = synchronized(events) { events.values.toList() }

    /**
     * An event matches only when its date prints exactly as dateIso, so dateIso must use the
     * LocalDate text form. Any other spelling gives an empty list.
     */
    override suspend fun findAgendaByDate(dateIso: String): List<AgendaItem> =
        findAllEvents()
            .filter { it.atIso.date.toString() == dateIso }
            .sortedBy { it.atIso }
            .map { AgendaItem(it.id, it.title, it.atIso, it.activityId) }
}
