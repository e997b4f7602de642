/*
 * Supplies room events for refreshRoomEvents; Empty returns no events and is the view model's
 * default.
 */
package jp.talvoza.ui.calendar

interface RoomEventProvider {
    suspend fun roomEvents(): List<CalendarEvent>

    companion object {
        val Empty: RoomEventProvider = object : RoomEventProvider {
            override suspend fun roomEvents(): List<CalendarEvent> = emptyList()
        }
    }
}
