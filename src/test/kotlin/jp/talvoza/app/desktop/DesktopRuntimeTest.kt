/*
 * Checks two desktop paths: runtime settings saved to the config directory and read back clamped,
 * and the makepack role producing a pack that reads and verifies.
 */
package jp.talvoza.app.desktop

import java.nio.file.Files
import java.nio.file.Paths
import jp.talvoza.app.desktop.runtime.DesktopDistributionRuntime
import jp.talvoza.pack.archive.KzipPackArchive
import jp.talvoza.pack.archive.TalvoZaPackReader
import jp.talvoza.pack.verify.TalvoZaPackVerifier
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class DesktopRuntimeTest {

    @Test
    fun `update saves clamped values to the config dir and a new runtime reads them back`() {
        // Needs TALVOZA_CONFIG_DIR to be set, and deletes that whole directory first so only this
        // run's files are read.
        val dir = Paths.get(assertNotNull(System.getenv("TALVOZA_CONFIG_DIR")))
        dir.toFile().deleteRecursively()
        val runtime = DesktopDistributionRuntime(selfPeerId = "cfg-a")
        // Out-of-range values are clamped when saved, as the asserts show: 100 peers comes back as
        // 32, and 10 frame bytes as 4096.
        runtime.update("max_direct_peers", 100.0)
        runtime.update("frame_size_bytes", 10.0)
        runtime.update("usable_target_ratio", 0.5)
        runtime.stop()
        assertTrue(Files.exists(dir.resolve("peer-limits.json")))
        assertTrue(Files.exists(dir.resolve("fsmp-defaults.json")))

        // A second runtime with another peer id reads the same directory.
        val loaded = DesktopDistributionRuntime(selfPeerId = "cfg-b").reloadConfig()
        assertEquals(32, loaded.maxDirectPeers)
        assertEquals(4096, loaded.frameSizeBytes)
        assertEquals(0.5, loaded.usableTargetRatio)
    }

    @Test
    fun `makepack writes a pack the verifier accepts`(@TempDir tmp: java.nio.file.Path) {
        val out = tmp.resolve("pack.kzip").toString()
        jp.talvoza.app.desktop.p2p.main(arrayOf("--role=makepack", "--out=$out", "--size=4096"))
        val pack = assertNotNull(TalvoZaPackReader.read(KzipPackArchive.open(out)))
        // --size=4096 should make the activity.org entry exactly 4096 bytes.
        assertEquals(4096, pack.entryBytes["activity.org"]?.size)
        val result = TalvoZaPackVerifier.verify(pack)
        assertTrue(result.pass, result.errors.toString())
    }
}
