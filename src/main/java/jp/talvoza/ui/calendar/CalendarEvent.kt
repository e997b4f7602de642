/*
 * Models one calendar entry whose color defaults from its source and whose missing time falls back
 * to 09:00, and merges personal and room lists into one date-ordered list.
 */
package jp.talvoza.ui.calendar

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

data class CalendarEvent(
    val id: String,
    val title: String,
    val date: LocalDate,
    val source: EventSource,
    val color: EventColor = colorOf(source),
    val roomName: String? = null,
    val time: LocalTime? = null,
) {
    /**
     * Reminders count from this value, so an untimed event counts as starting at defaultStartTime
     * on its date.
     */
    fun startsAt(): LocalDateTime = LocalDateTime(date, time ?: defaultStartTime)

    fun sourceLabel(): String = when (source) {
        EventSource.Personal -> EventSource.Personal.label
        EventSource.Room -> "${EventSource.Room.label}: ${roomName ?: "unknown"}"
        EventSource.AllRooms -> EventSource.AllRooms.label
    }

    companion object {
        val defaultStartTime: LocalTime = LocalTime(9, 0)
    }
}

private fun colorOf(source: EventSource): EventColor = when (source) {
    EventSource.Personal -> EventColor.Personal
    EventSource.Room -> EventColor.Room
    EventSource.AllRooms -> EventColor.AllRooms
}

/**
 * On duplicate ids the first occurrence wins, so a personal event beats a room event with the same
 * id; events on the same date are ordered by time, with a null time treated as 09:00, and then by
 * title.
 */
fun mergeCalendarEvents(personal: List<CalendarEvent>, room: List<CalendarEvent>): List<CalendarEvent> =
    (personal + room).distinctBy { it.id }.sortedWith(
        compareBy<CalendarEvent>(
            { it.date },
            { it.time ?: CalendarEvent.defaultStartTime },
            { it.title },
        ),
    )
