/*
 * Per-call distribution settings: retry limit, optional required capability, and peer priority
 * order.
 */
package jp.talvoza.domain.distribution

data class DistributionPolicy(
    val maxRetries: Int = 3,
    val requireCapability: String? = null,
    val prioritizeOrder: List<String> = emptyList(),
)
