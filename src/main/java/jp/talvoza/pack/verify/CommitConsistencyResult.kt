/*
 * Outcome of the commit check; errors stay empty when it passes.
 */
package jp.talvoza.pack.verify

data class CommitConsistencyResult(
    val pass: Boolean,
    val errors: List<String> = emptyList(),
)
