/*
 * Checks task status changes against a fixed transition table. Callers can query with
 * canTransition or legalTransitions, then apply a move with transition, which throws if the move
 * is not allowed.
 */
package jp.talvoza.domain.task

/**
 * Task status transitions:
 *   TODO -> IN_PROGRESS | CANCELLED
 *   IN_PROGRESS -> DONE | CANCELLED
 *   DONE is terminal
 *   CANCELLED -> TODO  (re-open)
 */
object TaskStateMachine {
    private val transitions: Map<TaskStatus, Set<TaskStatus>> = mapOf(
        TaskStatus.TODO to setOf(TaskStatus.IN_PROGRESS, TaskStatus.CANCELLED),
        TaskStatus.IN_PROGRESS to setOf(TaskStatus.DONE, TaskStatus.CANCELLED),
        TaskStatus.DONE to emptySet(),
        TaskStatus.CANCELLED to setOf(TaskStatus.TODO),
    )

    fun canTransition(from: TaskStatus, to: TaskStatus): Boolean {
        val legal = transitions[from] ?: emptySet()
        return to in legal
    }

    fun transition(from: TaskStatus, to: TaskStatus): TaskStatus {
        require(canTransition(from, to)) { "Illegal transition: $from -> $to" }
        return to
    }

    /**
     * Returns true for all four current statuses, since each one is a key in transitions.
     */
    fun isValidStatus(status: TaskStatus): Boolean = status in transitions

    fun legalTransitions(from: TaskStatus): Set<TaskStatus> =
        transitions[from] ?: emptySet()
}
