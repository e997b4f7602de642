package jp.talvoza.fsmp

import jp.talvoza.fsmp.aco.AcoRouteOptimizer
import jp.talvoza.fsmp.aco.PheromoneTable
import jp.talvoza.fsmp.frame.FsmpFragmenter
import jp.talvoza.fsmp.topology.PartialMeshPolicy

/**
 * FSMP default tunable constants.
 * Every default is overridable.
 */
data class FsmpConfiguration(
    // Transport
    val frameSizeBytes: Int = 16_384,
    val ackGranularityChunks: Int = 8,
    val repairGranularityChunks: Int = 4,
    val retransmitMax: Int = 3,
    val replayWindow: Int = 256,
    val versionMajor: Int = 1,
    val versionMinor: Int = 0,

    // OB-SCA scheduling
    val usableTargetRatio: Double = 0.90,
    val deadlineSlackMs: Long = 5_000,
    val starvationCapPriorityBoost: Double = 0.20,
    val obScaWFocusCard: Double = 0.35,
    val obScaWDeadline: Double = 0.25,
    val obScaWRtt: Double = 0.15,
    val obScaWLoss: Double = 0.15,
    val obScaWRepairAge: Double = 0.10,

    // ACO path optimization
    val acoEvaporationRate: Double = 0.05,
    val acoDepositFactor: Double = 1.0,
    val acoExplorationRatio: Double = 0.10,

    // Billiard / pool model
    val billiardCollisionElasticity: Double = 0.90,

    // Node defaults
    val maxDirectPeers: Int = 8,
    val relayCacheEntriesMax: Int = 1_024,
    val perPeerBandwidthKbps: Int = 512,
    val bottomPoolCapacityChunks: Int = 256,
) {
    /** A fragmenter configured from these defaults. */
    fun fragmenter(): FsmpFragmenter =
        FsmpFragmenter(frameSizeBytes = frameSizeBytes, retransmitMax = retransmitMax)

    /** A partial-mesh policy configured from these defaults. */
    fun meshPolicy(): PartialMeshPolicy = PartialMeshPolicy(
        maxDirectPeers = maxDirectPeers,
        perPeerBandwidthKbps = perPeerBandwidthKbps,
    )

    /** An ACO route optimizer configured from these defaults. */
    fun routeOptimizer(
        pheromones: PheromoneTable = PheromoneTable(acoEvaporationRate, acoDepositFactor),
        random: () -> Double = { 0.5 },
    ): AcoRouteOptimizer = AcoRouteOptimizer(pheromones, acoExplorationRatio, random)

    /**
     * Every property is a val, so this one instance can be shared. Variants come from copy(...);
     * for example, DEFAULT.copy(maxDirectPeers = 4) returns a new configuration and leaves DEFAULT
     * unchanged.
     */
    companion object {
        // Built with every parameter at its default. The factory methods build a new object on
        // each call, and routeOptimizer() makes a fresh PheromoneTable unless one is passed, so
        // callers sharing DEFAULT share no pheromone state.
        val DEFAULT = FsmpConfiguration()
    }
}
