/*
 * Outcome of the hash check, listing mismatched entry paths and their error messages.
 */
package jp.talvoza.pack.verify

data class IntegrityVerificationResult(
    val pass: Boolean,
    val mismatchedEntries: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
)
