/*
 * Lists the planning keywords, and the writer prints each name verbatim before the date.
 */
package jp.talvoza.org

enum class PlanningKind { SCHEDULED, DEADLINE }
