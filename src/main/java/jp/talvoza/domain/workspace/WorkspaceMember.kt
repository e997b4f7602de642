/*
 * Records one member's role in a workspace and the time they joined.
 */
package jp.talvoza.domain.workspace

import kotlin.time.Instant

data class WorkspaceMember(
    val memberId: String,
    val role: WorkspaceRole,
    val joinedAt: Instant,
)
