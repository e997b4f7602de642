/*
 * Turns one FsmpConfiguration into five separate JSON files in configDir, one per setting group.
 * Each group is built as a JsonObject, then encoded and written in turn. There is no rollback, so
 * a failure partway leaves the earlier files new and the later ones as they were. configDir is not
 * created here and has to exist already.
 */
package jp.talvoza.fsmp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okio.FileSystem
import okio.Path

/**
 * Writes a [FsmpConfiguration] as the FSMP 設定 JSON files that [FsmpConfigLoader] reads, with the
 * same file names and keys, so load after write gives the same configuration back.
 */
object FsmpConfigWriter {

    /**
     * Pretty printing only adds indentation and line breaks; keys and values are the same as in
     * compact output.
     */
    private val json = Json { prettyPrint = true }

    fun write(config: FsmpConfiguration, configDir: Path, fileSystem: FileSystem) {
        writeObject("fsmp-defaults.json", configDir, fileSystem, buildJsonObject {
            put("frame_size_bytes", config.frameSizeBytes)
            put("ack_granularity_chunks", config.ackGranularityChunks)
            put("repair_granularity_chunks", config.repairGranularityChunks)
            put("retransmit_max", config.retransmitMax)
            put("replay_window", config.replayWindow)
            // The version goes in a nested object with major and minor, not as flat keys like the
            // rest.
            put("version", buildJsonObject {
                put("major", config.versionMajor)
                put("minor", config.versionMinor)
            })
        })
        writeObject("waterline-defaults.json", configDir, fileSystem, buildJsonObject {
            put("usable_target_ratio", config.usableTargetRatio)
            put("deadline_slack_ms", config.deadlineSlackMs)
            put("starvation_cap_priority_boost", config.starvationCapPriorityBoost)
        })
        writeObject("ob-sca-v-weights.json", configDir, fileSystem, buildJsonObject {
            put("w_focus_card", config.obScaWFocusCard)
            put("w_deadline", config.obScaWDeadline)
            put("w_rtt", config.obScaWRtt)
            put("w_loss", config.obScaWLoss)
            put("w_repair_age", config.obScaWRepairAge)
        })
        writeObject("aco-defaults.json", configDir, fileSystem, buildJsonObject {
            put("evaporation_rate", config.acoEvaporationRate)
            put("deposit_factor", config.acoDepositFactor)
            put("exploration_ratio", config.acoExplorationRatio)
            put("billiard_collision_elasticity", config.billiardCollisionElasticity)
        })
        writeObject("peer-limits.json", configDir, fileSystem, buildJsonObject {
            put("max_direct_peers", config.maxDirectPeers)
            put("relay_cache_entries_max", config.relayCacheEntriesMax)
            put("per_peer_bandwidth_kbps", config.perPeerBandwidthKbps)
            put("bottom_pool_capacity_chunks", config.bottomPoolCapacityChunks)
        })
    }

    /**
     * An existing file of the same name is replaced, not merged. The whole object is encoded to a
     * string first and then written as UTF-8.
     */
    private fun writeObject(name: String, dir: Path, fs: FileSystem, obj: JsonObject) {
        fs.write(dir / name) { writeUtf8(json.encodeToString(JsonObject.serializer(), obj)) }
    }
}
