/*
 * Manages workspaces held in a repository: creating one builds a workspace whose only member is
 * the creator as OWNER, and each member change loads the workspace by id, builds a changed copy
 * and saves it back. Role queries read the stored member list and compare roles by their declared
 * enum position. The counter in the companion object feeds every created id.
 */
package jp.talvoza.domain.workspace

import jp.talvoza.domain.identity.WorkspaceId
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock

/**
 * ワークスペースのユースケース。
 */
class WorkspaceService(
    private val repository: WorkspaceRepository
) {

    /**
     * 新しいワークスペースを作成し、作成者を OWNER として登録する。
     */
    suspend fun createWorkspace(
        name: String,
        ownerId: String,
        description: String = ""
    ): TalvoZaWorkspace {
        // The id combines owner, epoch millis and a sequence number, e.g. owner "u1" at 1000 ms
        // gives "ws-u1-1000-1", so two workspaces made in the same millisecond keep apart.
        // Clock is read again for joinedAt, so the two times can differ.
        val workspace = TalvoZaWorkspace(
            id = WorkspaceId("ws-${ownerId}-${Clock.System.now().toEpochMilliseconds()}-${sequence.incrementAndGet()}"),
            settings = WorkspaceSettings(name = name, description = description),
            members = listOf(
                WorkspaceMember(
                    memberId = ownerId,
                    role = WorkspaceRole.OWNER,
                    joinedAt = Clock.System.now()
                )
            )
        )
        repository.save(workspace)
        return workspace
    }

    /**
     * ワークスペースにメンバーを追加する。
     */
    suspend fun addMember(
        workspaceId: WorkspaceId,
        memberId: String,
        role: WorkspaceRole = WorkspaceRole.MEMBER
    ): TalvoZaWorkspace {
        // A missing workspace throws IllegalStateException here, whereas getMemberRole returns
        // null for the same case.
        val workspace = repository.findById(workspaceId)
            ?: error("Workspace not found: $workspaceId")

        val newMember = WorkspaceMember(
            memberId = memberId,
            role = role,
            joinedAt = Clock.System.now()
        )
        // The loaded workspace stays untouched; only the copy with newMember appended at the end
        // is saved and returned.
        val updated = workspace.copy(members = workspace.members + newMember)
        repository.save(updated)
        return updated
    }

    /**
     * ワークスペースからメンバーを削除する（OWNER は削除不可）。
     */
    suspend fun removeMember(
        workspaceId: WorkspaceId,
        memberId: String
    ): TalvoZaWorkspace {
        val workspace = repository.findById(workspaceId)
            ?: error("Workspace not found: $workspaceId")

        // The first member with a matching memberId is taken; no match throws
        // IllegalStateException.
        val member = workspace.members.find { it.memberId == memberId }
            ?: error("Member not found: $memberId")

        // This throws IllegalArgumentException before anything is saved, so the stored workspace
        // stays as it was.
        require(member.role != WorkspaceRole.OWNER) { "Cannot remove the owner" }

        // List minus drops only the first element equal to member.
        val updated = workspace.copy(members = workspace.members - member)
        repository.save(updated)
        return updated
    }

    /**
     * ユーザーがワークスペース内で持つ権限を返す。
     * 未参加の場合は null を返す。
     */
    suspend fun getMemberRole(
        workspaceId: WorkspaceId,
        memberId: String
    ): WorkspaceRole? {
        val workspace = repository.findById(workspaceId) ?: return null
        // Null covers both a missing workspace and a non-member, so callers cannot tell these
        // apart.
        return workspace.members.find { it.memberId == memberId }?.role
    }

    /**
     * メンバーが指定権限以上を持っているか判定する。
     * ordinal が小さいほど権限が高いものとして比較する。
     */
    suspend fun hasRole(
        workspaceId: WorkspaceId,
        memberId: String,
        requiredRole: WorkspaceRole
    ): Boolean {
        val role = getMemberRole(workspaceId, memberId) ?: return false
        // Ordinal 0 against a required ordinal of 1 gives true; ordinal 2 against 1 gives false.
        return role.ordinal <= requiredRole.ordinal
    }

    private companion object {
        /**
         * One counter serves all service instances, and incrementAndGet starts at 1.
         */
        val sequence = AtomicLong()
    }
}
