/*
 * Task lifecycle states; the allowed moves between them are defined in TaskStateMachine.
 */
package jp.talvoza.domain.task

enum class TaskStatus { TODO, IN_PROGRESS, DONE, CANCELLED }
