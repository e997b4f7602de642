package jp.talvoza.domain.calendar

import jp.talvoza.domain.identity.ActivityId
import kotlinx.datetime.LocalDateTime

/** A single item on the agenda for a given day. */
data class AgendaItem(
    val id: String,
    val title: String,
    val scheduledAt: LocalDateTime,
    val activityId: ActivityId? = null,
    val done: Boolean = false,
)
