/*
 * Keeps a Compose-observed list of rooms and the id of the selected room, and resolves `workspace`
 * by looking that id up in the list. Rooms come from a seeded demo room, from `createRoom`, or
 * from `joinByPayload`, which decodes a QR bootstrap string. `invitePayload` encodes the current
 * room back into such a string. Each mutator assigns a new list and then selects an id it knows is
 * present.
 */
package jp.talvoza.ui.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.identity.WorkspaceId
import jp.talvoza.domain.workspace.TalvoZaWorkspace
import jp.talvoza.domain.workspace.WorkspaceMember
import jp.talvoza.domain.workspace.WorkspaceRole
import jp.talvoza.domain.workspace.WorkspaceSettings
import jp.talvoza.transport.qr.QrBootstrapEncoder
import jp.talvoza.transport.qr.QrBootstrapPayload
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** Multi-room manager. */
class WorkspaceViewModel {
    var rooms by mutableStateOf(listOf(seedRoom()))
        private set
    var currentRoomId by mutableStateOf(DEFAULT_ROOM_ID)
        private set

    /**
     * `first` throws if no room has `currentRoomId`, so selection must only ever move to ids
     * already in `rooms`.
     */
    val workspace: TalvoZaWorkspace get() = rooms.first { it.id.value == currentRoomId }
    /**
     * The member id fills both the id and the display name.
     */
    fun membersUi(): List<WorkspaceMemberUi> = workspace.members.map { WorkspaceMemberUi(it.memberId, it.memberId, it.role) }

    /**
     * Unknown ids are ignored, so the selection stays unchanged.
     */
    fun selectRoom(id: String) { if (rooms.any { it.id.value == id }) currentRoomId = id }

    fun createRoom(name: String) {
        val id = "ws-" + randomHex(8)
        // A new list is assigned rather than mutating, so the state change reaches observers. A
        // blank name falls back to the generated id. The creator is the sole owner, `m1`.
        rooms = rooms + TalvoZaWorkspace(
            WorkspaceId(id),
            WorkspaceSettings(name.ifBlank { id }),
            listOf(WorkspaceMember("m1", WorkspaceRole.OWNER, kotlin.time.Clock.System.now())),
        )
        currentRoomId = id
    }

    /** Joins a room from a bootstrap payload. Returns an error message or null. */
    fun joinByPayload(payloadString: String): String? {
        val payload: QrBootstrapPayload = QrBootstrapEncoder.decode(payloadString.trim())
            ?: return "invalid payload"
        // Expiry is checked against the current epoch milliseconds before the room id is read.
        if (payload.isExpired(kotlin.time.Clock.System.now().toEpochMilliseconds())) return "payload expired"
        val roomId = payload.workspaceId.takeIf { it.isNotBlank() } ?: return "invalid payload"
        // A known room is only selected, not re-added. An unknown one gets its id as its name and
        // a local `m1` member with the `MEMBER` role.
        if (rooms.none { it.id.value == roomId }) {
            rooms = rooms + TalvoZaWorkspace(
                WorkspaceId(roomId),
                WorkspaceSettings(roomId),
                listOf(WorkspaceMember("m1", WorkspaceRole.MEMBER, kotlin.time.Clock.System.now())),
            )
        }
        currentRoomId = roomId
        // Null signals success; failure paths return a message instead.
        return null
    }

    /** Invite payload for the current room, valid for 24 hours. */
    fun invitePayload(signalingEndpoint: String): String = QrBootstrapEncoder.encode(
        QrBootstrapPayload(
            workspace.id.value,
            signalingEndpoint,
            "tok-${workspace.id.value}-${randomHex(32)}",
            kotlin.time.Clock.System.now().toEpochMilliseconds() + 24L * 60 * 60 * 1000,
        ),
    )

    /**
     * Join times are fixed at epoch zero, so the seed room is the same on every start.
     */
    private fun seedRoom(): TalvoZaWorkspace = TalvoZaWorkspace(
        WorkspaceId(DEFAULT_ROOM_ID),
        WorkspaceSettings("kukuri demo"),
        listOf(
            WorkspaceMember("m1", WorkspaceRole.OWNER, kotlin.time.Instant.fromEpochMilliseconds(0)),
            WorkspaceMember("m2", WorkspaceRole.MEMBER, kotlin.time.Instant.fromEpochMilliseconds(0)),
        ),
    )

    companion object {
        const val DEFAULT_ROOM_ID = "ws-demo"
        @OptIn(ExperimentalUuidApi::class)
        private fun randomHex(n: Int): String {
            val sb = StringBuilder()
            // Each UUID hex string is 32 characters, so the loop appends until at least `n` and
            // then truncates. For example, `n = 8` keeps the first 8 characters of one UUID.
            while (sb.length < n) sb.append(Uuid.random().toHexString())
            return sb.substring(0, n)
        }
    }
}
