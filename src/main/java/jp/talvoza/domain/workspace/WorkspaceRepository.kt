/*
 * Suspending storage contract for workspaces keyed by WorkspaceId; a null result from findById
 * means no match.
 */
package jp.talvoza.domain.workspace

import jp.talvoza.domain.identity.WorkspaceId

interface WorkspaceRepository {
    suspend fun findById(id: WorkspaceId): TalvoZaWorkspace?
    suspend fun save(workspace: TalvoZaWorkspace)
    suspend fun delete(id: WorkspaceId)
    suspend fun findAll(): List<TalvoZaWorkspace>
}
