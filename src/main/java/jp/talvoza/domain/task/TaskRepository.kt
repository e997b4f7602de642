/*
 * Suspending storage contract for tasks keyed by TaskId.
 */
package jp.talvoza.domain.task

import jp.talvoza.domain.identity.TaskId

interface TaskRepository {
    /**
     * A null result means no task is stored under that id.
     */
    suspend fun findById(id: TaskId): TalvoZaTask?
    suspend fun save(task: TalvoZaTask)
    suspend fun delete(id: TaskId)
    suspend fun findAll(): List<TalvoZaTask>
}
