package jp.talvoza.domain.calendar

import kotlinx.datetime.LocalDateTime

/**
 * A time span from [startAt] to [endAt] with an optional repeat rule.
 */
data class Schedule(
    val startAt: LocalDateTime,
    val endAt: LocalDateTime,
    val repeatRule: String? = null,
)
