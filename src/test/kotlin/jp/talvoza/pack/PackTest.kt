/*
 * Builds packs in memory and checks them on both sides of the kzip archive. makePack hashes the
 * entry and the JSON form of the manifest, and the index keeps the manifest hash. roundTrip writes
 * a pack to a temp file and reads it back, and the verifiers then compare the stored hashes with
 * the data. The remaining tests cover refused archives, commit checks and repair planning.
 */
package jp.talvoza.pack

import jp.talvoza.fsmp.session.ContentChunker
import jp.talvoza.pack.archive.KzipPackArchive
import jp.talvoza.pack.archive.TalvoZaPackReader
import jp.talvoza.pack.archive.TalvoZaPackWriter
import jp.talvoza.pack.model.PackEntryDescriptor
import jp.talvoza.pack.model.PackIntegrity
import jp.talvoza.pack.model.PackType
import jp.talvoza.pack.model.TalvoZaPack
import jp.talvoza.pack.model.TalvoZaPackIndex
import jp.talvoza.pack.model.TalvoZaPackManifest
import jp.talvoza.pack.repair.PackRepairPlanner
import jp.talvoza.pack.verify.CommitConsistencyVerifier
import jp.talvoza.pack.verify.TalvoZaPackVerifier
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class PackTest {
    /**
     * The fixed seed gives the same bytes on every run, so two makePack calls build equal
     * manifests.
     */
    private val entry = Random(42).nextBytes(4_096)

    /** Builds manifest and index the way P2pDemoMain.runMakePack does. */
    private fun makePack(
        path: String = "activity.org",
        sourceCommitSha: String? = null,
        extra: Map<String, ByteArray> = emptyMap(),
    ): TalvoZaPack {
        // The descriptor's hash comes from manifestSha256Of over the entry bytes, and this is the
        // value the verifier compares with the stored bytes.
        val desc = PackEntryDescriptor(path, entry.size.toLong(), entry.size.toLong(), ContentChunker.manifestSha256Of(entry), "NONE")
        val manifest = TalvoZaPackManifest(
            packType = PackType.FULL, createdEpochMs = 1_700_000_000_000L, sourceCommitSha = sourceCommitSha,
            entryDescriptors = listOf(desc), metadata = mapOf("demo" to "p2p"),
        )
        // The manifest hash covers the manifest's JSON encoding, so changing any manifest field,
        // such as the metadata at the otherManifest line, makes it differ from the hash in the
        // index.
        val manifestSha = ContentChunker.manifestSha256Of(
            Json.encodeToString(TalvoZaPackManifest.serializer(), manifest).encodeToByteArray(),
        )
        val index = TalvoZaPackIndex(manifestSha, listOf(desc), PackIntegrity("SHA-256", manifestSha))
        // Extra entries are added beside the described entry without descriptors, for example a
        // "commit" entry.
        return TalvoZaPack(manifest, index, mapOf(path to entry) + extra)
    }

    private fun roundTrip(pack: TalvoZaPack): TalvoZaPack {
        // Each call writes into a new temp directory, so packs from separate calls never share a
        // file.
        val file = Files.createTempDirectory("pack").resolve("pack.kzip").toString()
        val archive = KzipPackArchive.create(file)
        TalvoZaPackWriter.writeFromEntries(archive, pack.manifest, pack.index, pack.entryBytes)
        // The archive is closed before it is reopened, so the reader sees a finished file.
        archive.close()
        // assertNotNull fails the test if read returns null, and otherwise returns the pack as
        // non-null.
        return assertNotNull(TalvoZaPackReader.read(KzipPackArchive.open(file)))
    }

    @Test
    fun `written pack reopens and verifies`() {
        val read = roundTrip(makePack())
        assertEquals(makePack().manifest, read.manifest)
        assertContentEquals(entry, read.entryBytes["activity.org"])
        val result = TalvoZaPackVerifier.verify(read)
        assertTrue(result.pass, result.errors.toString())
        assertEquals(emptyList(), result.warnings)
    }

    @Test
    fun `verification fails on a changed entry, a changed manifest or an unsafe path`() {
        val good = makePack()
        // Only the first byte is changed, while the descriptor keeps the original hash. The
        // verifier reports exactly one hash mismatch for that entry.
        val changed = good.copy(entryBytes = mapOf("activity.org" to entry.copyOf().also { it[0] = (it[0] + 1).toByte() }))
        assertEquals(listOf("Hash mismatch for entry: activity.org"), TalvoZaPackVerifier.verify(roundTrip(changed)).errors)

        val otherManifest = good.copy(manifest = good.manifest.copy(metadata = mapOf("demo" to "x")))
        // The manifest no longer matches the manifest hash held in the index, so verification
        // fails even without a round trip.
        assertFalse(TalvoZaPackVerifier.verify(otherManifest).pass)

        // The list covers parent steps, absolute paths, a home prefix, a pipe, a blank name,
        // backslashes, a drive letter and a trailing "..". Each one must fail, and the path is
        // used as the assertion message.
        for (unsafe in listOf("../etc/passwd", "/etc/passwd", "~/x", "a|b", " ", "\\etc\\passwd", "C:/x", "..", "a/..")) {
            assertFalse(TalvoZaPackVerifier.verify(makePack(path = unsafe)).pass, unsafe)
        }
    }

    @Test
    fun `open refuses a file that is not a kzip archive`() {
        val file = Files.createTempFile("not", ".kzip")
        // Sixteen bytes of the same value do not form a kzip archive, so open must throw
        // IllegalStateException.
        Files.write(file, ByteArray(16) { 7 })
        assertFailsWith<IllegalStateException> { KzipPackArchive.open(file.toString()) }

        val archive = KzipPackArchive.create(file.toString())
        archive.writeEntry("a", ByteArray(100))
        archive.close()
        // A real archive cut to its first 60 bytes must be refused in the same way.
        Files.write(file, Files.readAllBytes(file).copyOf(60))
        assertFailsWith<IllegalStateException> { KzipPackArchive.open(file.toString()) }
    }

    @Test
    fun `commit mismatch is a warning and only the declared commit must appear`() {
        val sha = "0123456789abcdef0123456789abcdef01234567"
        // The commit check passes when the commit entry's text contains the declared hash
        // anywhere, here on a line after other text. It fails when the hash is absent.
        assertTrue(CommitConsistencyVerifier.verify(makePack(sourceCommitSha = sha, extra = mapOf("commit" to "tree x\n$sha\n".encodeToByteArray()))).pass)
        assertFalse(CommitConsistencyVerifier.verify(makePack(sourceCommitSha = sha, extra = mapOf("commit" to "other".encodeToByteArray()))).pass)

        // When there is no commit entry at all, the full verifier still passes but adds exactly
        // one warning.
        val missing = TalvoZaPackVerifier.verify(makePack(sourceCommitSha = sha))
        assertTrue(missing.pass)
        assertEquals(1, missing.warnings.size)
    }

    @Test
    fun `repair plan names missing and damaged entries`() {
        val ok = "ok".encodeToByteArray()
        val hashes = mapOf(
            "ok" to ContentChunker.sha256Of(ok),
            "damaged" to ContentChunker.sha256Of("original".encodeToByteArray()),
            "missing" to ContentChunker.sha256Of("gone".encodeToByteArray()),
        )
        // "ok" matches its hash and gets no hint. "damaged" has bytes whose hash differs and takes
        // its named source. "missing" has no bytes and no source, so its source is "unknown". That
        // gives two hints and two estimated steps.
        val plan = PackRepairPlanner.plan(
            entryBytes = mapOf("ok" to ok, "damaged" to "changed".encodeToByteArray()),
            entryHashes = hashes,
            repairSources = mapOf("damaged" to "peer-a"),
        )
        assertEquals(listOf("damaged" to "peer-a", "missing" to "unknown"), plan.hints.map { it.entryPath to it.repairSource })
        assertEquals(hashes["missing"], plan.hints[1].expectedSha256Hex)
        assertEquals(2, plan.estimatedSteps)
    }
}
