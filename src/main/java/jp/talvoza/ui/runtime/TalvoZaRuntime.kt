/*
 * Pairs the two runtimes; UNAVAILABLE is one shared instance built from the
 * UnavailableDistributionRuntime and UnavailableConfigRuntime objects.
 */
package jp.talvoza.ui.runtime

data class TalvoZaRuntime(
    val distribution: DistributionRuntime,
    val config: ConfigRuntime,
) {
    companion object {
        val UNAVAILABLE = TalvoZaRuntime(
            distribution = UnavailableDistributionRuntime,
            config = UnavailableConfigRuntime,
        )
    }
}
