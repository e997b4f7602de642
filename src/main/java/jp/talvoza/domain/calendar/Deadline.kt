package jp.talvoza.domain.calendar

import kotlin.time.Instant

/** A labelled deadline that may be marked completed. */
data class Deadline(
    val label: String,
    val dueAt: Instant,
    val completed: Boolean = false,
)
