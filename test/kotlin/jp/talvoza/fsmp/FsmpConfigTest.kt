package jp.talvoza.fsmp

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.test.assertEquals

class FsmpConfigTest {
    private val fs = FileSystem.SYSTEM
    private fun tempDir(): Path = Files.createTempDirectory("fsmp-config").toOkioPath()

    /** Every field differs from DEFAULT, so a dropped or misnamed key shows up. */
    private val custom = FsmpConfiguration(
        frameSizeBytes = 8_192, ackGranularityChunks = 16, repairGranularityChunks = 2, retransmitMax = 5,
        replayWindow = 128, versionMajor = 2, versionMinor = 3,
        usableTargetRatio = 0.8, deadlineSlackMs = 7_000, starvationCapPriorityBoost = 0.3,
        obScaWFocusCard = 0.4, obScaWDeadline = 0.2, obScaWRtt = 0.1, obScaWLoss = 0.2, obScaWRepairAge = 0.05,
        acoEvaporationRate = 0.1, acoDepositFactor = 2.0, acoExplorationRatio = 0.2,
        billiardCollisionElasticity = 0.5,
        maxDirectPeers = 4, relayCacheEntriesMax = 64, perPeerBandwidthKbps = 1_024, bottomPoolCapacityChunks = 32,
    )

    @Test
    fun `write then load round-trips a non-default configuration`() {
        val dir = tempDir()
        FsmpConfigWriter.write(custom, dir, fs)
        assertEquals(custom, FsmpConfigLoader.load(dir, fs))
    }

    @Test
    fun `missing or malformed files leave only their own fields at the defaults`() {
        assertEquals(FsmpConfiguration.DEFAULT, FsmpConfigLoader.load(tempDir() / "absent", fs))

        val dir = tempDir()
        FsmpConfigWriter.write(custom, dir, fs)
        fs.write(dir / "aco-defaults.json") { writeUtf8("{ not json") }
        fs.write(dir / "peer-limits.json") {
            writeUtf8("""{"max_direct_peers": "abc", "relay_cache_entries_max": 1.5, "per_peer_bandwidth_kbps": "42"}""")
        }
        fs.delete(dir / "waterline-defaults.json")

        val d = FsmpConfiguration.DEFAULT
        val expected = custom.copy(
            usableTargetRatio = d.usableTargetRatio, deadlineSlackMs = d.deadlineSlackMs,
            starvationCapPriorityBoost = d.starvationCapPriorityBoost,
            acoEvaporationRate = d.acoEvaporationRate, acoDepositFactor = d.acoDepositFactor,
            acoExplorationRatio = d.acoExplorationRatio, billiardCollisionElasticity = d.billiardCollisionElasticity,
            maxDirectPeers = d.maxDirectPeers, relayCacheEntriesMax = d.relayCacheEntriesMax,
            perPeerBandwidthKbps = 42, bottomPoolCapacityChunks = d.bottomPoolCapacityChunks,
        )
        assertEquals(expected, FsmpConfigLoader.load(dir, fs))
    }
}
