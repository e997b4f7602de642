/*
 * Exercises the domain services from a TalvoZaCoordinator resolved out of a Koin application built
 * on domainModule. The tests cover activities with cards and tasks, workspaces with roles, the
 * task status state machine, and distribution to peers. Services act on stored aggregates by id
 * and return the updated value, and the repositories read back what was persisted. Each test calls
 * coordinator() for its own application instance.
 */
package jp.talvoza.domain

import jp.talvoza.di.domainModule
import jp.talvoza.domain.activity.ActivityStatus
import jp.talvoza.domain.activity.ActivityType
import jp.talvoza.domain.card.NoteCard
import jp.talvoza.domain.distribution.DistributionPolicy
import jp.talvoza.domain.distribution.DistributionState
import jp.talvoza.domain.distribution.DistributionTarget
import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.domain.identity.CardId
import jp.talvoza.domain.identity.DistributionId
import jp.talvoza.domain.identity.PeerId
import jp.talvoza.domain.identity.TaskId
import jp.talvoza.domain.identity.WorkspaceId
import jp.talvoza.domain.task.TalvoZaTask
import jp.talvoza.domain.task.TaskStateMachine
import jp.talvoza.domain.task.TaskStatus
import jp.talvoza.domain.workspace.WorkspaceRole
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.dsl.koinApplication
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock

class DomainTest {
    /**
     * koinApplication creates an isolated container instead of starting the global one, so tests
     * don't collide on a global Koin start.
     */
    private fun coordinator() = koinApplication { modules(domainModule) }.koin.get<TalvoZaCoordinator>()

    @Test
    fun `activity gains and loses cards, gains a task and is archived`() = runBlocking {
        val c = coordinator()
        val service = c.activityService
        val id = service.createActivity("Titration", ActivityType.PROJECT).id
        service.addCard(id, NoteCard(CardId("c1"), "first"))
        service.addCard(id, NoteCard(CardId("c2"), "second"))
        // removeCard returns the updated activity, which holds only the remaining card.
        assertEquals(listOf(CardId("c2")), service.removeCard(id, CardId("c1")).cards.map { it.id })
        val now = Clock.System.now()
        service.addTask(id, TalvoZaTask(TaskId("t1"), "weigh", createdAt = now, updatedAt = now))
        service.archiveActivity(id)

        // Reading back through the repository shows that the service persisted each change and did
        // not only return it.
        val stored = c.activityRepository.findById(id)!!
        assertEquals(ActivityStatus.ARCHIVED, stored.metadata.status)
        assertEquals(listOf(CardId("c2")), stored.cards.map { it.id })
        assertEquals(listOf(TaskId("t1")), stored.tasks.map { it.id })

        val missing = ActivityId("missing")
        // Operations on an unknown id throw IllegalStateException and don't create the activity.
        assertFailsWith<IllegalStateException> { service.addCard(missing, NoteCard(CardId("x"), "")) }
        assertFailsWith<IllegalStateException> { service.archiveActivity(missing) }
        assertNull(c.activityRepository.findById(missing))

        // Fifty quick creations must all get distinct ids.
        val ids = List(50) { service.createActivity("a$it", ActivityType.PROJECT).id }
        assertEquals(50, ids.toSet().size)
    }

    @Test
    fun `workspace members, roles and removal rules`() = runBlocking {
        val c = coordinator()
        val ws = c.workspaceService
        // The owner given at creation counts as ADMIN.
        val id = ws.createWorkspace("Lab", ownerId = "u1").id
        // A member added without a role gets MEMBER.
        ws.addMember(id, "u2")
        ws.addMember(id, "u3", WorkspaceRole.VIEWER)
        assertEquals(WorkspaceRole.MEMBER, ws.getMemberRole(id, "u2"))
        assertTrue(ws.hasRole(id, "u1", WorkspaceRole.ADMIN))
        assertTrue(ws.hasRole(id, "u2", WorkspaceRole.MEMBER))
        // Roles are ranked, so a VIEWER fails a MEMBER check. Unknown members and unknown
        // workspaces give false instead of throwing.
        assertFalse(ws.hasRole(id, "u3", WorkspaceRole.MEMBER))
        assertFalse(ws.hasRole(id, "nobody", WorkspaceRole.VIEWER))
        assertFalse(ws.hasRole(WorkspaceId("none"), "u1", WorkspaceRole.VIEWER))

        // removeMember returns the workspace with the remaining members still in their order.
        assertEquals(listOf("u1", "u3"), ws.removeMember(id, "u2").members.map { it.memberId })
        // Removing the owner throws IllegalArgumentException. Removing someone absent, or adding
        // to an unknown workspace, throws IllegalStateException.
        assertFailsWith<IllegalArgumentException> { ws.removeMember(id, "u1") }
        assertFailsWith<IllegalStateException> { ws.removeMember(id, "u2") }
        assertFailsWith<IllegalStateException> { ws.addMember(WorkspaceId("none"), "u4") }
        // The refused calls left the stored members unchanged.
        assertEquals(listOf("u1", "u3"), c.workspaceRepository.findById(id)!!.members.map { it.memberId })
    }

    @Test
    fun `task state machine allows only the documented transitions`() {
        val legal = mapOf(
            TaskStatus.TODO to setOf(TaskStatus.IN_PROGRESS, TaskStatus.CANCELLED),
            TaskStatus.IN_PROGRESS to setOf(TaskStatus.DONE, TaskStatus.CANCELLED),
            TaskStatus.DONE to emptySet(),
            TaskStatus.CANCELLED to setOf(TaskStatus.TODO),
        )
        // All 16 pairs are checked, self-moves included, so any extra or missing transition fails.
        for (from in TaskStatus.entries) for (to in TaskStatus.entries) {
            assertEquals(to in legal.getValue(from), TaskStateMachine.canTransition(from, to), "$from -> $to")
        }
        assertEquals(TaskStatus.DONE, TaskStateMachine.transition(TaskStatus.IN_PROGRESS, TaskStatus.DONE))
        // transition returns the new status for an allowed move and throws
        // IllegalArgumentException otherwise.
        assertFailsWith<IllegalArgumentException> { TaskStateMachine.transition(TaskStatus.TODO, TaskStatus.DONE) }
        assertFailsWith<IllegalArgumentException> { TaskStateMachine.transition(TaskStatus.DONE, TaskStatus.TODO) }
    }

    @Test
    fun `distribution filters by capability, orders by priority and records the outcome`() {
        val service = coordinator().distributionService
        val targets = listOf(
            DistributionTarget(PeerId("a"), setOf("gpu")),
            DistributionTarget(PeerId("b")),
            DistributionTarget(PeerId("c"), setOf("gpu")),
            DistributionTarget(PeerId("d"), setOf("gpu")),
        )
        val ok = DistributionId("d1")
        // b lacks gpu and is dropped. d and c come first in prioritizeOrder order, and a, which is
        // not listed, follows.
        val result = service.distribute(ok, targets, DistributionPolicy(requireCapability = "gpu", prioritizeOrder = listOf("d", "c")))
        assertEquals(listOf("d", "c", "a"), result.keys.map { it.value })
        assertTrue(result.values.all { it == DistributionState.DELIVERED })
        // The outcome is also recorded under the distribution id.
        assertEquals(DistributionState.DELIVERED, service.getDistributionState(ok))

        val failed = DistributionId("d2")
        // With maxRetries 0 every target ends FAILED, and the recorded state follows.
        assertEquals(setOf(DistributionState.FAILED), service.distribute(failed, targets, DistributionPolicy(maxRetries = 0)).values.toSet())
        assertEquals(DistributionState.FAILED, service.getDistributionState(failed))
        // An id that was never distributed has no state.
        assertNull(service.getDistributionState(DistributionId("never")))
    }
}
