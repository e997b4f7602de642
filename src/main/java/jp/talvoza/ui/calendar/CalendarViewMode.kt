/*
 * The two calendar layouts that toggleViewMode switches between.
 */
package jp.talvoza.ui.calendar

enum class CalendarViewMode(val label: String) {
    Month("Month"),
    Week("Week"),
}
