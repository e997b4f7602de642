package jp.talvoza.fsmp.explain

/**
 * One utility-function term.
 */
data class DecisionFactor(
    val key: String,
    val rawValue: Double,
    val weight: Double,
    val contribution: Double,
)
