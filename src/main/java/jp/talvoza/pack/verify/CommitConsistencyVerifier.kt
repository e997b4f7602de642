package jp.talvoza.pack.verify

import jp.talvoza.pack.model.TalvoZaPack

/**
 * Verifies that the source commit SHA in the manifest is consistent
 * with the pack's `commit` entry.
 */
object CommitConsistencyVerifier {

    /**
     * Checks whether the declared source commit SHA is present in the `commit` entry.
     * Passes when no `sourceCommitSha` is declared, or when the SHA string appears
     * in the trimmed `commit` entry content; otherwise reports an error.
     */
    fun verify(pack: TalvoZaPack): CommitConsistencyResult {
        val sourceCommitSha = pack.manifest.sourceCommitSha
            ?: return CommitConsistencyResult(pass = true) // No SHA to verify

        // A declared SHA with no commit entry fails instead of passing.
        val commitBytes = pack.entryBytes["commit"]
        if (commitBytes == null) {
            return CommitConsistencyResult(
                pass = false,
                errors = listOf("Pack declares source commit but missing 'commit' entry"),
            )
        }

        // decodeToString reads UTF-8, and trimming drops surrounding whitespace such as a trailing
        // newline. The check is a substring match, so the SHA may appear anywhere in the content.
        val commitContent = commitBytes.decodeToString().trim()
        return if (commitContent.contains(sourceCommitSha)) {
            CommitConsistencyResult(pass = true)
        } else {
            CommitConsistencyResult(
                pass = false,
                errors = listOf("Source commit SHA not found in commit entry content"),
            )
        }
    }
}
