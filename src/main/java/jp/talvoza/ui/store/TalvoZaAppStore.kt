/*
 * Holds the app's UI state in Compose snapshot state, so screens that read these properties see
 * each change the store makes. Every change assigns a new list, set or settings object instead of
 * editing the old one. New ids come from the current count plus one. No method here removes
 * entries, so counts only grow. Agenda items start from a fixed seed, and every other collection
 * starts empty.
 */
package jp.talvoza.ui.store

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.calendar.AgendaItem
import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.domain.identity.CardId
import jp.talvoza.ui.calendar.CalendarEvent
import jp.talvoza.ui.calendar.EventSource
import jp.talvoza.ui.calendar.NotificationSettings
import jp.talvoza.ui.capture.FiveW1HField
import jp.talvoza.ui.notes.NoteEntry
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime

/**
 * 軽量インメモリ状態ストア（compose.runtime の [mutableStateOf] を利用）。
 * UI 駆動用のシードと簡単な不変更新だけを提供する。capture は [addCapture]、
 * agenda 完了トグルは [toggleAgendaDone] を通し、各画面が現在のスナップショットを読む。
 */
class TalvoZaAppStore {
    /**
     * The private setter lets outside code read this value but makes every change go through the
     * store's methods.
     */
    var activities: List<CaptureEntry> by mutableStateOf(emptyList())
        private set

    var notes: List<NoteEntry> by mutableStateOf(emptyList())
        private set

    var agendaItems: List<AgendaItem> by mutableStateOf(sampleItems())
        private set

    /** ローカル予定。 */
    var calendarEvents: List<CalendarEvent> by mutableStateOf(emptyList())
        private set

    /** 通知の発火設定。 */
    var notificationSettings: NotificationSettings by mutableStateOf(NotificationSettings())
        private set

    /** 既に通知を発火済みの id（インメモリ）。 */
    var notifiedEventIds: Set<String> by mutableStateOf(emptySet())
        private set

    /**
     * 新しい 5W1H キャプチャアクティビティを追加し、生成された id を返す。
     * [capturedAtMs] は作成/開始時刻（エポックミリ秒、UTC）。既定は
     * [defaultCapturedAtMs]（`kotlin.time.Clock` による現在時刻）。
     *
     * [attachments] は添付するカード id。既定は添付なし。
     */
    fun addCapture(
        templateType: String,
        fields: Map<FiveW1HField, String>,
        attachments: List<CardId> = emptyList(),
        capturedAtMs: Long = defaultCapturedAtMs(),
    ): ActivityId {
        // The id comes from the list size: with two activities stored, the new id is act-3.
        val entry = CaptureEntry(
            id = ActivityId("act-${activities.size + 1}"),
            templateType = templateType,
            fields = fields,
            attachments = attachments,
            capturedAtMs = capturedAtMs,
        )
        // Assigning a new list, rather than changing the old one, is what the state delegate sees
        // as a change.
        activities = activities + entry
        return entry.id
    }

    /** Add a new note entry with an empty body and return it. */
    fun addNote(title: String): NoteEntry {
        // A blank or whitespace-only title is stored as Untitled. With three notes, the new id is
        // n4.
        val entry = NoteEntry(id = "n${notes.size + 1}", title = title.ifBlank { "Untitled" }, body = "")
        notes = notes + entry
        return entry
    }

    /** Update a note's draft body. Returns false if [id] is unknown. */
    fun updateNote(id: String, body: String): Boolean {
        // The check runs first, so an unknown id returns false without reassigning notes. If ids
        // repeat, every match gets the new body.
        if (notes.none { it.id == id }) return false
        notes = notes.map { if (it.id == id) it.copy(body = body) else it }
        return true
    }

    /** [id] に一致するアジェンダアイテムの done フラグを反転する。 */
    fun toggleAgendaDone(id: String) {
        // An unknown id changes nothing but still assigns a new list. If ids repeat, every
        // matching item is flipped.
        agendaItems = agendaItems.map { if (it.id == id) it.copy(done = !it.done) else it }
    }

    /** ローカル予定を 1 件追加して返す。開始時刻は任意。 */
    fun addCalendarEvent(title: String, date: LocalDate, time: LocalTime? = null): CalendarEvent {
        // Events added here are always Personal. With one event stored, the new id is cal-2.
        val event = CalendarEvent(
            id = "cal-${calendarEvents.size + 1}",
            title = title.ifBlank { "Untitled" },
            date = date,
            time = time,
            source = EventSource.Personal,
        )
        calendarEvents = calendarEvents + event
        return event
    }

    /** 通知発火済みの id を記録する。 */
    fun markNotified(ids: Collection<String>) {
        // Set union keeps an id that is marked twice only once.
        notifiedEventIds = notifiedEventIds + ids
    }

    /** 通知設定を更新する。 */
    fun updateNotificationSettings(settings: NotificationSettings) {
        notificationSettings = settings
    }

    companion object {
        /**
         * This runs each time a store is built, to seed agendaItems.
         */
        private fun sampleItems(): List<AgendaItem> = listOf(
            AgendaItem("a1", "Team sync", LocalDateTime(2026, 8, 27, 10, 0)),
            AgendaItem("a2", "Write experiment report", LocalDateTime(2026, 8, 27, 15, 0)),
            AgendaItem("a3", "Pack rehearsal", LocalDateTime(2026, 8, 28, 9, 30)),
        )
    }
}

/**
 * キャプチャ時刻の既定値として、現在時刻を UTC エポックミリ秒で返す。
 */
internal fun defaultCapturedAtMs(): Long = Clock.System.now().toEpochMilliseconds()
