/*
 * Learns which hops work by turning delivery outcomes into pheromone deposits or penalties, then
 * ranks next hops by blending pheromone with an exploration term.
 */
package jp.talvoza.fsmp.aco

import jp.talvoza.domain.identity.PeerId

/**
 * ACO 経路最適化器。
 *
 * - 成功時は RTT が短いほど多く、失敗時は 1 単位ペナルティを付与する。
 * - 経路選定はフェロモン値と [explorationRatio] による
 *   探索項の加重和で決まる。
 */
class AcoRouteOptimizer(
    private val pheromones: PheromoneTable,
    private val explorationRatio: Double = 0.1,
    private val random: () -> Double = { 0.5 },
) {
    /** フェロモン観測を取り込む。 */
    fun observe(observation: RouteObservation) {
        if (observation.success) {
            // RTT is clamped to 0–1000 ms: 0 ms deposits 2.0, 250 ms deposits 1.75, and 1000 ms or
            // more deposits 1.0.
            val speedBonus = 1.0 - (observation.rttMs / 1000.0).coerceIn(0.0, 1.0)
            pheromones.deposit(observation.from, observation.to, 1.0 + speedBonus)
        } else {
            pheromones.penalize(observation.from, observation.to, 1.0)
        }
    }

    /**
     * 経路スコア（フェロモン値と探索項の加重和）。
     *
     * `(1 - 探索率) * pheromone + 探索率 * random`。
     */
    fun score(from: PeerId, to: PeerId): Double {
        val exploitation = (1.0 - explorationRatio) * pheromones.pheromone(from, to)
        // With the default random of 0.5 this term is the same for every hop, so ranking follows
        // pheromone alone.
        val exploration = explorationRatio * random()
        return exploitation + exploration
    }

    /** [candidates] から次の最適ホップを 1 つ返す。 */
    fun bestRoute(from: PeerId, candidates: List<PeerId>): PeerId? =
        candidates.filter { it != from }.maxByOrNull { score(from, it) }
}
