/*
 * Holds tasks in a LinkedHashMap that is locked on every call. save replaces by id without moving
 * the entry, and findAll returns a copied list.
 */
package jp.talvoza.domain.task

import jp.talvoza.domain.identity.TaskId

/** [TaskRepository] kept in memory for the running program, in the order of first save. */
class InMemoryTaskRepository : TaskRepository {
    private val items = LinkedHashMap<TaskId, TalvoZaTask>()

    override suspend fun findById(id: TaskId): TalvoZaTask? = synchronized(items) { items[id] }

    override suspend fun save(task: TalvoZaTask) {
        synchronized(items) { items[task.id] = task }
    }

    /**
     * Removing an id that is not stored does nothing.
     */
    override suspend fun delete(id: TaskId) {
        synchronized(items) { items.remove(id) }
    }

    override suspend fun findAll(): List<TalvoZaTask> = synchronized(items) { items.values.toList() }
}
