/*
 * The origin of an event, with the label shown by CalendarEvent.sourceLabel.
 */
package jp.talvoza.ui.calendar

enum class EventSource(val label: String) {
    Personal("Personal"),
    Room("Room"),
    AllRooms("All rooms"),
}
