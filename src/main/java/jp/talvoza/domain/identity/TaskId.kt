/*
 * Task id type, the key InMemoryTaskRepository stores tasks under.
 */
package jp.talvoza.domain.identity

data class TaskId(val value: String)
