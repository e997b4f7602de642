package jp.talvoza.ui.calendar

import kotlinx.datetime.LocalDate

/**
 * Throws if day is invalid for the month, e.g. withDay(31) in April.
 */
internal fun LocalDate.withDay(day: Int): LocalDate = LocalDate(year, monthNumber, day)
