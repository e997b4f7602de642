/*
 * Filters targets by the required capability, orders them by the priority list, delivers to each,
 * and stores an overall outcome per distribution ID, which getDistributionState returns, or null
 * before any run.
 */
package jp.talvoza.domain.distribution

import jp.talvoza.domain.identity.DistributionId
import jp.talvoza.domain.identity.PeerId

class TalvoZaDistributionService {
    private val deliveries = mutableMapOf<DistributionId, DistributionState>()

    fun distribute(
        distributionId: DistributionId,
        targets: List<DistributionTarget>,
        policy: DistributionPolicy = DistributionPolicy(),
    ): Map<PeerId, DistributionState> {
        val filtered = targets.filter { target ->
            policy.requireCapability == null || target.capabilities.contains(policy.requireCapability)
        }

        // Peers listed in prioritizeOrder come first, in list order; unlisted peers go last
        val ordered = if (policy.prioritizeOrder.isEmpty()) {
            filtered
        } else {
            filtered.sortedBy { target ->
                val rank = policy.prioritizeOrder.indexOf(target.peerId.value)
                // Example: with order [b, a], b ranks 0, a ranks 1 and an unlisted c goes last;
                // sortedBy is stable, so unlisted peers keep their input order.
                if (rank < 0) Int.MAX_VALUE else rank
            }
        }

        // Keeps delivery order; a duplicate peer keeps its first position but takes the later
        // result.
        val result = linkedMapOf<PeerId, DistributionState>()
        for (target in ordered) {
            result[target.peerId] = deliver(target, policy.maxRetries)
        }

        // No targets, or none left after filtering, counts as DELIVERED, since all is true on an
        // empty collection.
        deliveries[distributionId] = if (result.values.all { it == DistributionState.DELIVERED }) {
            DistributionState.DELIVERED
        } else {
            DistributionState.FAILED
        }

        return result
    }

    fun getDistributionState(distributionId: DistributionId): DistributionState? =
        deliveries[distributionId]

    private fun deliver(
        target: DistributionTarget,
        maxRetries: Int,
    ): DistributionState {
        for (attempt in 1..maxRetries) {
            try {
                // No transport is attached; delivery is simulated as successful
                return DistributionState.DELIVERED
            } catch (e: Exception) {
                if (attempt == maxRetries) return DistributionState.FAILED
            }
        }
        // Reached when maxRetries is zero or negative, since 1..maxRetries is then empty.
        return DistributionState.FAILED
    }
}
