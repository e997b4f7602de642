/*
 * Holds one member's id, shown name and role for display.
 */
package jp.talvoza.ui.workspace

import jp.talvoza.domain.workspace.WorkspaceRole

data class WorkspaceMemberUi(val memberId: String, val displayName: String, val role: WorkspaceRole)
