/*
 * Declares a suspend-only storage port for calendar events looked up by string id, plus a per-day
 * agenda query.
 */
package jp.talvoza.domain.calendar

/** Port for persisting calendar events. */
interface CalendarRepository {
    suspend fun findEventById(id: String): TalvoZaCalendarEvent?
    suspend fun saveEvent(event: TalvoZaCalendarEvent)
    suspend fun deleteEvent(id: String)
    suspend fun findAllEvents(): List<TalvoZaCalendarEvent>
    /**
     * Takes the day as an ISO date string and returns agenda items rather than calendar events.
     */
    suspend fun findAgendaByDate(dateIso: String): List<AgendaItem>
}
