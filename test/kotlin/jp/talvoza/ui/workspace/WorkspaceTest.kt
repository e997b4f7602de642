package jp.talvoza.ui.workspace

import jp.talvoza.transport.qr.QrBootstrapEncoder
import jp.talvoza.transport.qr.QrBootstrapPayload
import jp.talvoza.ui.qr.QrMatrixEncoder
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class WorkspaceTest {
    private val vm = WorkspaceViewModel()
    private val nowMs = System.currentTimeMillis()

    private fun payload(room: String, expiresAtMs: Long) =
        QrBootstrapEncoder.encode(QrBootstrapPayload(room, "ws://host:8091/ws", "tok", expiresAtMs))

    @Test
    fun `create selects the new room and select ignores unknown ids`() {
        vm.createRoom("Lab")
        assertEquals(2, vm.rooms.size)
        assertEquals("Lab", vm.workspace.settings.name)
        val labId = vm.currentRoomId
        assertTrue(labId.startsWith("ws-") && labId != WorkspaceViewModel.DEFAULT_ROOM_ID)

        vm.selectRoom(WorkspaceViewModel.DEFAULT_ROOM_ID)
        assertEquals(listOf("m1", "m2"), vm.membersUi().map { it.memberId })
        vm.selectRoom("nope")
        assertEquals(WorkspaceViewModel.DEFAULT_ROOM_ID, vm.currentRoomId)
    }

    @Test
    fun `join accepts a good payload once and refuses expired and malformed ones`() {
        assertNull(vm.joinByPayload("  " + payload("ws-remote", nowMs + 3_600_000) + "\n"))
        assertEquals("ws-remote", vm.currentRoomId)
        vm.selectRoom(WorkspaceViewModel.DEFAULT_ROOM_ID)
        assertNull(vm.joinByPayload(payload("ws-remote", nowMs + 3_600_000)))
        assertEquals(listOf(WorkspaceViewModel.DEFAULT_ROOM_ID, "ws-remote"), vm.rooms.map { it.id.value })

        assertEquals("payload expired", vm.joinByPayload(payload("ws-old", nowMs - 1)))
        assertEquals("invalid payload", vm.joinByPayload("FSMP1.not-an-invite"))
        assertEquals("invalid payload", vm.joinByPayload("FSMP1.!!.x.y.1"))
        assertEquals("invalid payload", vm.joinByPayload(payload("", nowMs + 3_600_000)))
        assertEquals("ws-remote", vm.currentRoomId)
        assertEquals(2, vm.rooms.size)
    }

    @Test
    fun `invite payload decodes to the current room and renders as a square QR`() {
        vm.createRoom("Lab")
        val invite = vm.invitePayload("ws://host:8091/ws")
        val decoded = assertNotNull(QrBootstrapEncoder.decode(invite))
        assertEquals(vm.currentRoomId, decoded.workspaceId)
        assertEquals("ws://host:8091/ws", decoded.signalingEndpoint)
        assertFalse(decoded.isExpired(nowMs + 23L * 3_600_000))
        assertTrue(decoded.isExpired(nowMs + 25L * 3_600_000))

        val matrix = assertNotNull(QrMatrixEncoder.encode(invite))
        assertTrue(matrix.isNotEmpty() && matrix.all { it.size == matrix.size })
        assertNull(QrMatrixEncoder.encode("x".repeat(5000)))
    }
}
