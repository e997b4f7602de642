package jp.talvoza.fsmp.explain

/**
 * Per-candidate decision trace: utility terms, the final score, and selection reason.
 */
data class DecisionTrace(
    val candidateId: String,
    val factors: List<DecisionFactor>,
    val finalScore: Double,
    val selected: Boolean,
    val reason: String,
)
