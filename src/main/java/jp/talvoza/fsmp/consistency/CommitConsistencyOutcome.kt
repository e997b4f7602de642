/*
 * Pairs a commit consistency result with an optional error. The factories build the three cases,
 * and only the mismatch case carries an error.
 */
package jp.talvoza.fsmp.consistency

import jp.talvoza.fsmp.error.FsmpError
import jp.talvoza.fsmp.error.FsmpErrorCode

data class CommitConsistencyOutcome(
    val result: CommitConsistencyResult,
    val error: FsmpError? = null
) {
    companion object {
        fun consistent(): CommitConsistencyOutcome =
            CommitConsistencyOutcome(CommitConsistencyResult.CONSISTENT)

        /**
         * The mismatch error uses COMMIT_STALE and records both hashes as expected=… actual=… in
         * its detail.
         */
        fun mismatch(expected: String, actual: String): CommitConsistencyOutcome =
            CommitConsistencyOutcome(
                result = CommitConsistencyResult.MISMATCH,
                error = FsmpError(
                    code = FsmpErrorCode.COMMIT_STALE,
                    detail = "expected=$expected actual=$actual"
                )
            )

        fun unknown(): CommitConsistencyOutcome =
            CommitConsistencyOutcome(CommitConsistencyResult.UNKNOWN)
    }
}
