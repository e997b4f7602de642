/*
 * Delivery outcome values, used per peer and for each whole distribution.
 */
package jp.talvoza.domain.distribution

enum class DistributionState {
    PENDING,
    DELIVERING,
    DELIVERED,
    FAILED,
}
