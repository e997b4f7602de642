/*
 * Holds an activity's type, lifecycle status (ACTIVE by default) and creation and update instants.
 */
package jp.talvoza.domain.activity

import kotlin.time.Instant

data class ActivityMetadata(
    val type: ActivityType,
    val status: ActivityStatus = ActivityStatus.ACTIVE,
    val createdAt: Instant,
    val updatedAt: Instant
)
