/*
 * Keeps a score per directed peer pair: deposit raises it, penalize lowers it to a floor, and
 * evaporate shrinks all stored scores by one rate.
 */
package jp.talvoza.fsmp.aco

import jp.talvoza.domain.identity.PeerId

/** 経路 (from>to) ごとのフェロモン濃度を保持する。 */
class PheromoneTable(
    private val evaporationRate: Double = 0.05,
    private val depositFactor: Double = 1.0,
    private val initialValue: Double = 1.0,
) {
    companion object {
        const val minPheromone = 0.01
    }

    private val routes = mutableMapOf<String, Double>()

    /**
     * Order matters, so A>B and B>A are separate entries.
     */
    private fun key(from: PeerId, to: PeerId) = "${from.value}>${to.value}"

    fun deposit(from: PeerId, to: PeerId, amount: Double) {
        val k = key(from, to)
        // An unseen route starts from initialValue, so with the defaults an amount of 0.5 gives
        // 1.0 + 0.5 = 1.5.
        routes[k] = (routes[k] ?: initialValue) + depositFactor * amount
    }

    fun penalize(from: PeerId, to: PeerId, amount: Double) {
        val k = key(from, to)
        val current = routes[k] ?: initialValue
        // The result never goes below minPheromone, so 1.0 minus 2.0 is clamped up to 0.01.
        routes[k] = (current - depositFactor * amount).coerceAtLeast(minPheromone)
    }

    fun evaporate() {
        for ((k, v) in routes) {
            routes[k] = v * (1.0 - evaporationRate)
        }
    }

    fun pheromone(from: PeerId, to: PeerId): Double = routes[key(from, to)] ?: initialValue

    fun routeCount(): Int = routes.size
}
