/*
 * Carries a pass flag with error messages and the accepted paths, both lists empty by default.
 */
package jp.talvoza.pack.verify

data class PathValidationResult(
    val pass: Boolean,
    val errors: List<String> = emptyList(),
    val validPaths: List<String> = emptyList()
)
