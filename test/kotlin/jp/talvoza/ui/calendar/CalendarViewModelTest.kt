package jp.talvoza.ui.calendar

import jp.talvoza.ui.capture.FiveW1HField
import jp.talvoza.ui.notification.Notifier
import jp.talvoza.ui.store.TalvoZaAppStore
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import org.junit.jupiter.api.Test

class CalendarViewModelTest {
    private val store = TalvoZaAppStore()
    private val sent = mutableListOf<String>()
    private val notifier = object : Notifier {
        override fun notify(title: String, message: String) { sent += title }
    }
    private val roomProvider = object : RoomEventProvider {
        override suspend fun roomEvents() =
            listOf(CalendarEvent("room-1", "Room booking", LocalDate(2026, 4, 20), EventSource.Room, roomName = "Lab"))
    }

    /** Wednesday 2026-04-15 08:00. */
    private val vm = CalendarViewModel(store, roomProvider, notifier) { LocalDateTime(2026, 4, 15, 8, 0) }

    @Test
    fun `month grid starts on Monday with null padding to whole weeks`() {
        val cells = vm.monthDays()
        assertEquals(35, cells.size)
        assertEquals(listOf(null, null, LocalDate(2026, 4, 1)), cells.take(3))
        assertEquals(listOf(LocalDate(2026, 4, 30), null, null, null), cells.takeLast(4))

        vm.month = LocalDate(2026, 2, 1) // Sunday start, 28 days
        assertEquals(35, vm.monthDays().size)
        assertEquals(LocalDate(2026, 2, 1), vm.monthDays()[6])
    }

    @Test
    fun `week runs Monday to Sunday around the selected day`() {
        val expected = (13..19).map { LocalDate(2026, 4, it) }
        assertEquals(expected, vm.weekDays())
        vm.selectDay(LocalDate(2026, 4, 19))
        assertEquals(expected, vm.weekDays())
    }

    @Test
    fun `addEvent parses dates, today and tomorrow, and refuses bad input`() {
        assertTrue(vm.addEvent("Trip", "2026-04-20", "14:30"))
        assertTrue(vm.addEvent("Now", "today", ""))
        assertTrue(vm.addEvent("Next", "tomorrow 10:00", ""))
        assertFalse(vm.addEvent("Bad", "2026-02-30", ""))
        assertFalse(vm.addEvent("Bad", "someday", ""))
        assertFalse(vm.addEvent("Bad", "today", "25:00"))
        assertEquals(
            listOf(
                Triple("Trip", LocalDate(2026, 4, 20), LocalTime(14, 30)),
                Triple("Now", LocalDate(2026, 4, 15), null),
                Triple("Next", LocalDate(2026, 4, 16), LocalTime(10, 0)),
            ),
            store.calendarEvents.map { Triple(it.title, it.date, it.time) },
        )
    }

    @Test
    fun `filter separates personal and room events`() = runBlocking {
        vm.addEvent("Trip", "2026-04-20", "")
        vm.refreshRoomEvents()
        val day = LocalDate(2026, 4, 20)
        assertEquals(listOf("Room booking", "Trip"), vm.eventsOn(day).map { it.title })
        vm.filter = CalendarFilter.Personal
        assertEquals(listOf("Trip"), vm.eventsOn(day).map { it.title })
        vm.filter = CalendarFilter.Room
        assertEquals(listOf("Room booking"), vm.eventsOn(day).map { it.title })
    }

    @Test
    fun `a capture whose When is a date shows on that date`() {
        store.addCapture("Note", mapOf(FiveW1HField.WHEN to "2026-04-22", FiveW1HField.WHAT to "Field trip"))
        store.addCapture("Note", mapOf(FiveW1HField.WHEN to "sometime", FiveW1HField.WHAT to "Vague"))
        assertEquals(listOf("Field trip"), vm.eventsOn(LocalDate(2026, 4, 22)).map { it.title })
        assertEquals(listOf("capture-act-1"), vm.events.filter { it.id.startsWith("capture-") }.map { it.id })
    }

    @Test
    fun `a due reminder is notified once`() {
        vm.addEvent("Lab", "today", "08:20")
        vm.addEvent("Later", "today", "09:00")
        assertEquals(listOf("Lab"), vm.checkDueNotifications().map { it.title })
        assertTrue(vm.checkDueNotifications().isEmpty())
        assertEquals(listOf("Lab"), sent)

        vm.setMinutesBefore(60)
        vm.setNotifyEnabled(false)
        assertTrue(vm.checkDueNotifications().isEmpty())
        assertEquals(listOf("Lab"), sent)
    }
}
