/*
 * Workspaces live in a LinkedHashMap guarded by its own monitor, with one locked step per call.
 */
package jp.talvoza.domain.workspace

import jp.talvoza.domain.identity.WorkspaceId

/** [WorkspaceRepository] kept in memory for the running program, in the order of first save. */
class InMemoryWorkspaceRepository : WorkspaceRepository {
    private val items = LinkedHashMap<WorkspaceId, TalvoZaWorkspace>()

    override suspend fun findById(id: WorkspaceId): TalvoZaWorkspace? = synchronized(items) { items[id] }

    /**
     * A repeat save for the same id overwrites the stored workspace, and its place in findAll
     * stays where it first went.
     */
    override suspend fun save(workspace: TalvoZaWorkspace) {
        synchronized(items) { items[workspace.id] = workspace }
    }

    override suspend fun delete(id: WorkspaceId) {
        synchronized(items) { items.remove(id) }
    }

    override suspend fun findAll(): List<TalvoZaWorkspace> = synchronized(items) { items.values.toList() }
}
