package jp.talvoza.domain.task

import jp.talvoza.domain.identity.TaskId
import kotlin.time.Instant

/**
 * Construction and copy() do not check status changes against TaskStateMachine.
 */
data class TalvoZaTask(
    val id: TaskId,
    val title: String,
    val status: TaskStatus = TaskStatus.TODO,
    val priority: TaskPriority = TaskPriority.MEDIUM,
    val deadline: Instant? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
)
