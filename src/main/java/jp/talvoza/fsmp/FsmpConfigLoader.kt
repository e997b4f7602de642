/*
 * Builds an FsmpConfiguration by starting from FsmpConfiguration.DEFAULT and passing it through
 * five read-then-apply steps, one per JSON file in the given directory. Each reader yields a
 * key-to-element map, or null when its file can't be used. Each apply step copies the incoming
 * configuration and replaces only the fields whose keys hold a usable number. The five steps set
 * fields that don't overlap, so a value in one file never overrides a value from another.
 */
package jp.talvoza.fsmp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * Loads FSMP 設定 JSON files from a directory and merges them into a
 * [FsmpConfiguration]. Tolerant: missing files / unreadable JSON leave
 * the corresponding fields at [FsmpConfiguration.DEFAULT] values.
 */
object FsmpConfigLoader {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Never throws for bad input. A file that is missing, unreadable, or not a top-level JSON
     * object leaves its fields at whatever the previous step produced.
     */
    fun load(configDir: Path, fileSystem: FileSystem): FsmpConfiguration {
        var config: FsmpConfiguration = FsmpConfiguration.DEFAULT
        // A null map from the reader skips the apply step, so config keeps its current value.
        fsmpDefaults(configDir, fileSystem)?.let { config = applyFsmpDefaults(config, it) }
        waterlineDefaults(configDir, fileSystem)?.let { config = applyWaterline(config, it) }
        obScaVWeights(configDir, fileSystem)?.let { config = applyObScaVDefaults(config, it) }
        acoDefaults(configDir, fileSystem)?.let { config = applyAcoDefaults(config, it) }
        peerLimits(configDir, fileSystem)?.let { config = applyPeerLimits(config, it) }
        return config
    }

    @Suppress("SwallowedException")
    private fun readObject(name: String, dir: Path, fs: FileSystem): Map<String, JsonElement>? {
        // okio's div operator resolves name as a child of dir.
        val path = dir / name
        return try {
            // Returning here, before any read, keeps a missing file distinct from no fault at all:
            // the caller just sees null.
            if (!fs.exists(path)) return null
            // use closes the source even if reading fails. The whole file is read into memory as
            // UTF-8.
            val text = fs.source(path).buffer().use { it.readUtf8() }
            val element = json.parseToJsonElement(text)
            // jsonObject throws when the root is an array or primitive. The catch below then turns
            // that into null as well.
            element.jsonObject
        } catch (e: Exception) {
            // Tolerant: any IO / parse failure resolves to "no file" so the
            // fall-back to FsmpConfiguration.DEFAULT applies uniformly.
            null
        }
    }

    private fun fsmpDefaults(dir: Path, fs: FileSystem): Map<String, JsonElement>? {
        val obj = readObject("fsmp-defaults.json", dir, fs) ?: return null
        // The nested major and minor are flattened into version_major and version_minor, the keys
        // that applyFsmpDefaults reads.
        val version = obj["version"] as? JsonObject
        // Only keys listed here reach applyFsmpDefaults, and unlisted keys are dropped. A file
        // holding {} gives an empty, non-null map, so the apply step runs but changes nothing.
        return buildMap {
            obj["frame_size_bytes"]?.let { put("frame_size_bytes", it) }
            obj["ack_granularity_chunks"]?.let { put("ack_granularity_chunks", it) }
            obj["repair_granularity_chunks"]?.let { put("repair_granularity_chunks", it) }
            obj["retransmit_max"]?.let { put("retransmit_max", it) }
            obj["replay_window"]?.let { put("replay_window", it) }
            version?.get("major")?.let { put("version_major", it) }
            version?.get("minor")?.let { put("version_minor", it) }
        }
    }

    private fun waterlineDefaults(dir: Path, fs: FileSystem): Map<String, JsonElement>? =
        readObject("waterline-defaults.json", dir, fs)

    private fun obScaVWeights(dir: Path, fs: FileSystem): Map<String, JsonElement>? =
        readObject("ob-sca-v-weights.json", dir, fs)

    private fun acoDefaults(dir: Path, fs: FileSystem): Map<String, JsonElement>? =
        readObject("aco-defaults.json", dir, fs)

    private fun peerLimits(dir: Path, fs: FileSystem): Map<String, JsonElement>? =
        readObject("peer-limits.json", dir, fs)

    private fun applyFsmpDefaults(
        config: FsmpConfiguration,
        values: Map<String, JsonElement>,
    ): FsmpConfiguration = config.copy(
        frameSizeBytes = intOf(values, "frame_size_bytes", config.frameSizeBytes),
        ackGranularityChunks = intOf(values, "ack_granularity_chunks", config.ackGranularityChunks),
        repairGranularityChunks = intOf(values, "repair_granularity_chunks", config.repairGranularityChunks),
        retransmitMax = intOf(values, "retransmit_max", config.retransmitMax),
        replayWindow = intOf(values, "replay_window", config.replayWindow),
        versionMajor = intOf(values, "version_major", config.versionMajor),
        versionMinor = intOf(values, "version_minor", config.versionMinor),
    )

    /**
     * values is nullable here, and a null map returns config unchanged, as in the other apply
     * steps below.
     */
    private fun applyWaterline(
        config: FsmpConfiguration,
        values: Map<String, JsonElement>?,
    ): FsmpConfiguration {
        if (values == null) return config
        return config.copy(
            usableTargetRatio = doubleOf(values, "usable_target_ratio", config.usableTargetRatio),
            deadlineSlackMs = doubleOf(values, "deadline_slack_ms", config.deadlineSlackMs.toDouble()).toLong(),
            starvationCapPriorityBoost = doubleOf(
                values,
                "starvation_cap_priority_boost",
                config.starvationCapPriorityBoost,
            ),
        )
    }

    private fun applyObScaVDefaults(
        config: FsmpConfiguration,
        values: Map<String, JsonElement>?,
    ): FsmpConfiguration {
        if (values == null) return config
        return config.copy(
            obScaWFocusCard = doubleOf(values, "w_focus_card", config.obScaWFocusCard),
            obScaWDeadline = doubleOf(values, "w_deadline", config.obScaWDeadline),
            obScaWRtt = doubleOf(values, "w_rtt", config.obScaWRtt),
            obScaWLoss = doubleOf(values, "w_loss", config.obScaWLoss),
            obScaWRepairAge = doubleOf(values, "w_repair_age", config.obScaWRepairAge),
        )
    }

    private fun applyAcoDefaults(
        config: FsmpConfiguration,
        values: Map<String, JsonElement>?,
    ): FsmpConfiguration {
        if (values == null) return config
        return config.copy(
            acoEvaporationRate = doubleOf(values, "evaporation_rate", config.acoEvaporationRate),
            acoDepositFactor = doubleOf(values, "deposit_factor", config.acoDepositFactor),
            acoExplorationRatio = doubleOf(values, "exploration_ratio", config.acoExplorationRatio),
            billiardCollisionElasticity = doubleOf(
                values,
                "billiard_collision_elasticity",
                config.billiardCollisionElasticity,
            ),
        )
    }

    private fun applyPeerLimits(
        config: FsmpConfiguration,
        values: Map<String, JsonElement>?,
    ): FsmpConfiguration {
        if (values == null) return config
        return config.copy(
            maxDirectPeers = intOf(values, "max_direct_peers", config.maxDirectPeers),
            relayCacheEntriesMax = intOf(values, "relay_cache_entries_max", config.relayCacheEntriesMax),
            perPeerBandwidthKbps = intOf(values, "per_peer_bandwidth_kbps", config.perPeerBandwidthKbps),
            bottomPoolCapacityChunks = intOf(
                values,
                "bottom_pool_capacity_chunks",
                config.bottomPoolCapacityChunks,
            ),
        )
    }

    /**
     * A missing key, an object or array value, JSON null, a fraction such as 12.5, or a number
     * outside Int range all give null, so default is kept.
     */
    private fun intOf(values: Map<String, JsonElement>, key: String, default: Int): Int =
        (values[key] as? JsonPrimitive)?.intOrNull ?: default

    /**
     * An integer literal such as 3 is accepted and yields 3.0. Non-numeric or non-primitive values
     * fall back to default.
     */
    private fun doubleOf(values: Map<String, JsonElement>, key: String, default: Double): Double =
        (values[key] as? JsonPrimitive)?.doubleOrNull ?: default
}
