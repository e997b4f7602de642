package jp.talvoza.fsmp.error

/**
 * Protocol error vocabulary. Each code carries the action to take when it occurs.
 */
enum class FsmpErrorCode(val code: Int, val action: String) {
    /**
     * Codes run 0x01 to 0x08; action is descriptive text and nothing here dispatches on it.
     */
    VERSION_MISMATCH(0x01, "drop + Status(nack)"),
    HASH_VERIFY_FAILED(0x02, "discard, request repair"),
    REPLAY_DETECTED(0x03, "drop"),
    FRAME_MALFORMED(0x04, "drop"),
    FRAGMENT_INCOMPLETE(0x05, "await or repair"),
    BUDGET_EXCEEDED(0x06, "defer to next tick"),
    PEER_UNREACHABLE(0x07, "reroute via Billiard/ACO"),
    COMMIT_STALE(0x08, "ignore observation"),
}
