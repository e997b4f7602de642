/*
 * Task priority levels; declaration order makes LOW the smallest and CRITICAL the largest when
 * compared.
 */
package jp.talvoza.domain.task

enum class TaskPriority { LOW, MEDIUM, HIGH, CRITICAL }
