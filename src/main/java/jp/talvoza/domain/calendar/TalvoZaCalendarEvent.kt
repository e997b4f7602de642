package jp.talvoza.domain.calendar

import jp.talvoza.domain.identity.ActivityId
import kotlinx.datetime.LocalDateTime

/** A calendar event that may be bound to an TalvoZaActivity. */
data class TalvoZaCalendarEvent(
    val id: String,
    val title: String,
    val atIso: LocalDateTime,
    val durationMinutes: Int = 60,
    val activityId: ActivityId? = null,
)
