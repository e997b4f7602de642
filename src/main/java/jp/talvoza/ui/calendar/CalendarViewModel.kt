/*
 * Drives the calendar screen. Compose state holds the view mode, filter, shown month, selected day
 * and fetched room events, while personal items are rebuilt from the store on every read. Stored
 * entries, agenda items and capture entries whose WHEN text parses are merged with room events and
 * then narrowed by filter and date. Reminders use the injected clock and record sent ids in the
 * store.
 */
package jp.talvoza.ui.calendar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.calendar.AgendaItem
import jp.talvoza.ui.capture.FiveW1HField
import jp.talvoza.ui.notification.Notifier
import jp.talvoza.ui.notification.defaultNotifier
import jp.talvoza.ui.store.CaptureEntry
import jp.talvoza.ui.store.TalvoZaAppStore
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime

internal fun LocalDate.withDay(day: Int): LocalDate = LocalDate(year, monthNumber, day)

class CalendarViewModel(
    private val store: TalvoZaAppStore = TalvoZaAppStore(),
    private val roomEventProvider: RoomEventProvider = RoomEventProvider.Empty,
    private val notifier: Notifier = defaultNotifier(),
    /** 現在時刻の供給元。 */
    private val now: () -> LocalDateTime = {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    },
) {
    // Read once from the clock at construction; month, selectedDate and date-text parsing all use
    // this value, so it stays the same for the life of the instance.
    val today: LocalDate = now().date

    var viewMode by mutableStateOf(CalendarViewMode.Month)
    var filter by mutableStateOf(CalendarFilter.All)

    /** 月表示の基準月（その月の1日）。 */
    var month by mutableStateOf(today.withDay(1))

    /** 選択日（週表示の基準週・日付選択の対象）。 */
    var selectedDate by mutableStateOf(today)

    var roomEvents by mutableStateOf<List<CalendarEvent>>(emptyList())
        private set

    val notificationSettings: NotificationSettings get() = store.notificationSettings
    val notifiedEventIds: Set<String> get() = store.notifiedEventIds

    /** 個人（カレンダー登録+タイムライン記録予定+予定）＋部屋予定を統合したカレンダー項目。 */
    val events: List<CalendarEvent>
        get() = mergeCalendarEvents(personalEvents(), roomEvents)

    /** 種別フィルター適用後の項目。 */
    val visibleEvents: List<CalendarEvent>
        get() = events.filter { filter.visible(it) }

    fun eventsOn(date: LocalDate): List<CalendarEvent> = visibleEvents.filter { it.date == date }

    /** 個人の項目（部屋予定を除く）。カレンダー登録+予定+タイムラインの記録予定。 */
    fun personalEvents(): List<CalendarEvent> = buildList {
        // Agenda items are always added, but capture entries are added only when their WHEN text
        // parses.
        addAll(store.calendarEvents)
        store.agendaItems.forEach { add(agendaEvent(it)) }
        store.activities.forEach { entry -> captureEvent(entry)?.let { add(it) } }
    }

    fun selectDay(date: LocalDate) {
        selectedDate = date
    }

    fun toggleViewMode() {
        viewMode = if (viewMode == CalendarViewMode.Month) CalendarViewMode.Week else CalendarViewMode.Month
    }

    /** 月表示は月送り、週表示は週送り（選択日を7日移動）。 */
    fun previous() {
        if (viewMode == CalendarViewMode.Month) {
            month = shiftMonth(month, -1)
        } else {
            shiftSelected(-7)
        }
    }

    fun next() {
        if (viewMode == CalendarViewMode.Month) {
            month = shiftMonth(month, 1)
        } else {
            shiftSelected(7)
        }
    }

    // ---- 表示 ----

    /** 月表示のグリッド。月曜始まり・日曜終わりの週単位。null は前後月のセル。 */
    fun monthDays(): List<LocalDate?> {
        val leading = month.dayOfWeek.isoDayNumber - 1 // 月曜=0
        val days = (1..daysInMonth(month.year, month.monthNumber)).map {
            LocalDate(month.year, month.monthNumber, it)
        }
        val cells = MutableList<LocalDate?>(leading) { null } + days
        // Pads the grid to whole weeks: a 30-day month starting on Wednesday has 2 leading blanks,
        // which gives 32 cells and (7 - 32 % 7) % 7 = 3 trailing blanks, for 35 in all; the outer
        // % 7 keeps an already full row from getting 7 more.
        val trailing = (7 - cells.size % 7) % 7
        return cells + List(trailing) { null }
    }

    /** 週表示の7日（選択日を含む月曜始まりの週）。 */
    fun weekDays(): List<LocalDate> {
        // Steps back to Monday through epoch days, so a Thursday (4) moves back 3 days, even
        // across a month or year boundary.
        val start = LocalDate.fromEpochDays(selectedDate.toEpochDays() - (selectedDate.dayOfWeek.isoDayNumber - 1))
        return (0..6).map { LocalDate.fromEpochDays(start.toEpochDays() + it) }
    }

    /** ヘッダー表示用（月＝YYYY-MM、週＝期間）。 */
    fun headerLabel(): String = if (viewMode == CalendarViewMode.Month) {
        "${month.year}-${month.monthNumber.toString().padStart(2, '0')}"
    } else {
        val week = weekDays()
        "${week.first()} - ${week.last()}"
    }

    // ---- カレンダーに登録 ----

    /** タイトル・日付テキスト・時刻テキストからカレンダー登録予定を追加する。不正な日付・時刻は登録しない（false）。 */
    fun addEvent(title: String, dateText: String, timeText: String): Boolean {
        // The date text is read relative to today and yields a date and a time; a non-blank time
        // text must parse and then overrides that time, while a blank one keeps the parsed time.
        val parsed = WhenTextParser.parse(dateText, today) ?: return false
        val explicitTime = parseTime(timeText)
        if (timeText.isNotBlank() && explicitTime == null) return false
        store.addCalendarEvent(title, parsed.first, explicitTime ?: parsed.second)
        return true
    }

    // ---- 部屋（読み取り） ----

    /** 部屋の予約を取得して部屋予定を更新する。失敗時は空。 */
    suspend fun refreshRoomEvents() {
        // Any thrown error empties the room list instead of keeping the previous one.
        roomEvents = try {
            roomEventProvider.roomEvents()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // ---- リマインド通知 ----

    /** 期限内（未通知・有効対象）項目を通知し、通知済みにする。通知した項目を返す。 */
    fun checkDueNotifications(): List<CalendarEvent> {
        // Checks the merged events from every source, not the filtered ones, so reminders ignore
        // the current filter.
        val due = dueSoon(events, now())
        due.forEach { notifier.notify(it.title, "starts at ${it.startsAt()}") }
        if (due.isNotEmpty()) store.markNotified(due.map { it.id })
        return due
    }

    /** 通知が有効なとき、未通知・通知対象で開始まで0〜指定分以内の項目。 */
    fun dueSoon(
        events: List<CalendarEvent>,
        now: LocalDateTime,
        settings: NotificationSettings = store.notificationSettings,
        notified: Set<String> = store.notifiedEventIds,
    ): List<CalendarEvent> {
        if (!settings.notifyEnabled) return emptyList()
        // The range is inclusive: with minutesBefore 30, an event 30 minutes away or starting this
        // minute qualifies, while one already past gives a negative count and is skipped.
        return events.filter { event ->
            event.id !in notified &&
                event.source in settings.targets &&
                minutesUntil(event, now) in 0..settings.minutesBefore
        }
    }

    fun setNotifyEnabled(enabled: Boolean) {
        store.updateNotificationSettings(notificationSettings.copy(notifyEnabled = enabled))
    }

    fun setMinutesBefore(minutes: Int) {
        // Negative values are dropped without feedback; zero matches only events starting in the
        // current minute.
        if (minutes >= 0) store.updateNotificationSettings(notificationSettings.copy(minutesBefore = minutes))
    }

    fun toggleTarget(source: EventSource) {
        val targets = notificationSettings.targets
        // Flips one source in the target set; an empty set makes dueSoon match nothing.
        val updated = if (source in targets) targets - source else targets + source
        store.updateNotificationSettings(notificationSettings.copy(targets = updated))
    }

    // ---- 内部 ----

    private fun agendaEvent(item: AgendaItem): CalendarEvent = CalendarEvent(
        id = "agenda-${item.id}",
        title = item.title,
        date = item.scheduledAt.date,
        source = EventSource.Personal,
        time = item.scheduledAt.time,
    )

    // The title falls back to templateType when WHAT is missing or blank; the prefixed id keeps
    // capture ids apart from agenda ids before deduplication.
    private fun captureEvent(entry: CaptureEntry): CalendarEvent? {
        val parsed = WhenTextParser.parse(entry.fields[FiveW1HField.WHEN].orEmpty(), today) ?: return null
        return CalendarEvent(
            id = "capture-${entry.id.value}",
            title = entry.fields[FiveW1HField.WHAT]?.takeIf { it.isNotBlank() } ?: entry.templateType,
            date = parsed.first,
            source = EventSource.Personal,
            time = parsed.second,
        )
    }

    private fun shiftSelected(days: Int) {
        selectedDate = LocalDate.fromEpochDays(selectedDate.toEpochDays() + days)
        // Keeps month on the selected day's month, so switching back to month view shows where the
        // week moved.
        month = selectedDate.withDay(1)
    }

    private fun minutesUntil(event: CalendarEvent, now: LocalDateTime): Long {
        val at = event.startsAt()
        // Gives the difference in whole minutes across days, ignoring seconds: an event tomorrow
        // at 00:10 with now at 23:50 gives 1*1440 + 10 - 1430 = 20.
        return (at.date.toEpochDays() - now.date.toEpochDays()) * 24L * 60 +
            (at.hour * 60L + at.minute) - (now.hour * 60L + now.minute)
    }

    private fun parseTime(text: String): LocalTime? {
        // The pattern is searched for rather than matched against the whole text, so the first
        // h:mm group counts; 7:05 passes, while 24:00 matches but returns null.
        val match = TIME_RX.find(text.trim()) ?: return null
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        return if (hour in 0..23 && minute in 0..59) LocalTime(hour, minute) else null
    }

    companion object {
        private val TIME_RX = Regex("(\\d{1,2}):(\\d{2})")

        private fun shiftMonth(date: LocalDate, delta: Int): LocalDate {
            // Counts months from year zero: January 2024 minus one is 24288 - 1 = 24287, which
            // gives year 2023 and month 11 + 1 = 12.
            val total = date.year * 12 + (date.monthNumber - 1) + delta
            return LocalDate(total / 12, total % 12 + 1, 1)
        }

        private fun daysInMonth(year: Int, month: Int): Int = when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            else -> if (isLeapYear(year)) 29 else 28
        }

        private fun isLeapYear(year: Int): Boolean =
            (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
    }
}
