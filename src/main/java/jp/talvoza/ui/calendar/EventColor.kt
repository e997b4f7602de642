/*
 * One color category per event source, picked in CalendarEvent from its source.
 */
package jp.talvoza.ui.calendar

enum class EventColor {
    Personal,
    Room,
    AllRooms,
}
