/*
 * Pairs repair hints with a step estimate that defaults to zero.
 */
package jp.talvoza.pack.repair

data class RepairPlan(
    val hints: List<PackRepairHint>,
    val estimatedSteps: Int = 0,
)
