/*
 * Workspace aggregate that holds its settings and member list and starts with no members.
 */
package jp.talvoza.domain.workspace

import jp.talvoza.domain.identity.WorkspaceId

data class TalvoZaWorkspace(
    val id: WorkspaceId,
    val settings: WorkspaceSettings,
    val members: List<WorkspaceMember> = emptyList(),
)
