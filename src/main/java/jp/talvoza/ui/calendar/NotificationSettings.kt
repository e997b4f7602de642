/*
 * Reminder settings: by default on, 30 minutes ahead, and covering every source.
 */
package jp.talvoza.ui.calendar

data class NotificationSettings(
    val notifyEnabled: Boolean = true,
    val minutesBefore: Int = 30,
    val targets: Set<EventSource> = EventSource.entries.toSet(),
)
