package jp.talvoza.fsmp.peer

/**
 * Running estimate of a peer's delivery health.
 *
 * Updated with simple exponential moving averages. Higher `successes` push `deliveryRatio`
 * up; repeated failures raise `lossRatio`.
 */
class PeerReliability(
    private val emaAlpha: Double = 0.25,
    initialRttMs: Double = 200.0,
    initialLossRatio: Double = 0.0,
) {
    var rttMs: Double = initialRttMs
        private set
    var lossRatio: Double = initialLossRatio
        private set
    var successes: Long = 0
        private set
    var failures: Long = 0
        private set

    fun recordSuccess(elapsedMs: Double) {
        successes += 1
        rttMs += emaAlpha * (elapsedMs - rttMs)
        // A success shrinks loss by alpha: at 0.25, a loss of 0.4 becomes 0.3.
        lossRatio *= (1.0 - emaAlpha)
    }

    fun recordFailure() {
        failures += 1
        // A failure moves loss alpha of the way toward 1, so 0 becomes 0.25 and then 0.4375. It
        // never passes 1, and RTT is left unchanged.
        lossRatio += emaAlpha * (1.0 - lossRatio)
    }

    val deliveryRatio: Double
        get() {
            val total = successes + failures
            // With no samples, delivery counts as perfect (1.0).
            return if (total == 0L) 1.0 else successes.toDouble() / total.toDouble()
        }
}
