/*
 * A planning line: SCHEDULED or DEADLINE kind and its date text.
 */
package jp.talvoza.org

data class OrgPlanning(val kind: PlanningKind, val dateIso: String) : OrgNode
