/*
 * Carries a pass flag with error and warning messages, both lists empty by default.
 */
package jp.talvoza.pack.verify

data class PackVerificationResult(
    val pass: Boolean,
    val errors: List<String> = emptyList(),
    val warnings: List<String> = emptyList()
)
