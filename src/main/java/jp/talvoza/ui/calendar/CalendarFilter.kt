/*
 * Decides which events each filter shows; Room covers both the Room and AllRooms sources.
 */
package jp.talvoza.ui.calendar

enum class CalendarFilter(val label: String) {
    Personal("Personal"),
    Room("Room"),
    All("All");

    fun visible(event: CalendarEvent): Boolean = when (this) {
        Personal -> event.source == EventSource.Personal
        Room -> event.source != EventSource.Personal
        All -> true
    }
}
