/*
 * Checks the content-addressed block layer. ContentAddresser turns bytes into a sha256 Cid whose
 * text form parses back. The three BlockStore implementations store and fetch ContentBlocks keyed
 * by that Cid, and the disk store checks hashes on both put and get. A failing write is injected
 * through a forwarding okio FileSystem to show that a failed put leaves nothing that blocks a
 * retry. ContentSplitter is checked for lossless, size-bounded chunking whose cuts follow the
 * content and survive an inserted prefix.
 */
package jp.talvoza.contentstore

import java.nio.file.Files
import jp.talvoza.contentstore.jvm.NabuBlockStoreAdapter
import jp.talvoza.contentstore.jvm.OkioBlockStore
import kotlinx.coroutines.runBlocking
import okio.Buffer
import okio.ByteString.Companion.toByteString
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.ForwardingSink
import okio.IOException
import okio.Path
import okio.Sink
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ContentStoreTest {
    /**
     * JUnit creates a fresh directory for each test, so the file count in the forged-cid test sees
     * only that test's writes.
     */
    @TempDir
    lateinit var tmp: java.nio.file.Path

    @Test
    fun `cid is the sha256 of the bytes and parses back from its text`() {
        val cid = ContentAddresser.cidOf("abc".encodeToByteArray())
        // The expected text is the scheme name, a colon, then the lowercase hex digest of the
        // three bytes.
        assertEquals("sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", cid.toString())
        assertEquals(cid, Cid.parse(cid.toString()))
        // Text with more than one separator is refused instead of being split at one of them.
        assertFailsWith<IllegalArgumentException> { Cid.parse("sha256:ab:cd") }
    }

    @Test
    fun `each block store returns what was put and nothing for an unknown cid`() = runBlocking {
        // The same contract runs against every implementation, and the store's class name is the
        // assertion message, so a failure names the store.
        val stores = listOf(MemoryBlockStore(), OkioBlockStore(tmp.toString()), NabuBlockStoreAdapter())
        val bytes = "block".encodeToByteArray()
        val block = ContentBlock(ContentAddresser.cidOf(bytes), bytes)
        val unknown = ContentAddresser.cidOf("other".encodeToByteArray())
        for (store in stores) {
            store.put(block)
            assertEquals(block, store.get(block.cid), store::class.simpleName)
            assertNull(store.get(unknown), store::class.simpleName)
        }
    }

    @Test
    fun `okio and nabu stores refuse a block under a false cid`() = runBlocking {
        // The cid is the hash of other bytes than the ones the block carries, so a store that
        // rehashes on put sees the mismatch.
        val forged = ContentBlock(ContentAddresser.cidOf("claimed".encodeToByteArray()), "actual".encodeToByteArray())
        for (store in listOf(OkioBlockStore(tmp.toString()), NabuBlockStoreAdapter())) {
            assertFailsWith<IllegalStateException>(store::class.simpleName) { store.put(forged) }
        }
        // The directory must stay empty, so the check happens before any file is written.
        assertEquals(0, Files.list(tmp).count())
    }

    @Test
    fun `okio store refuses a block corrupted on disk`() = runBlocking {
        val store = OkioBlockStore(tmp.toString())
        val bytes = "block".encodeToByteArray()
        val cid = ContentAddresser.cidOf(bytes)
        store.put(ContentBlock(cid, bytes))
        // The block file sits under a folder named by the first two hex digits of its hash.
        // Overwriting it with bytes of equal length but another hash means only a hash check on
        // read can catch the change.
        Files.write(tmp.resolve(cid.hashHex.take(2)).resolve(cid.hashHex), "blocc".encodeToByteArray())
        assertFailsWith<IllegalStateException> { store.get(cid) }
        // The last value of the runBlocking body becomes the test's return type, and JUnit runs
        // only test methods that return nothing. So the lambda ends on Unit and not on the
        // exception that assertFailsWith returns.
        Unit
    }

    @Test
    fun `a put whose write fails leaves no block behind, so the next put stores it`() = runBlocking {
        val bytes = "block".encodeToByteArray()
        val block = ContentBlock(ContentAddresser.cidOf(bytes), bytes)
        // Every sink opened through this file system throws on write, so put fails after the
        // target file has been opened.
        val diskFull = object : ForwardingFileSystem(FileSystem.SYSTEM) {
            override fun sink(file: Path, mustCreate: Boolean): Sink = object : ForwardingSink(super.sink(file, mustCreate)) {
                override fun write(source: Buffer, byteCount: Long) = throw IOException("disk full")
            }
        }
        assertFailsWith<IOException> { OkioBlockStore(tmp.toString(), diskFull).put(block) }
        // A fresh store on the same directory with the real file system must then succeed. That
        // needs the failed put to have left no file that is taken as present or corrupt.
        val store = OkioBlockStore(tmp.toString())
        store.put(block)
        assertContentEquals(bytes, store.get(block.cid)?.bytes)
    }

    @Test
    fun `splitter cuts fall at the same content after a prefix is inserted`() {
        val splitter = ContentSplitter()
        // Fixed seeds keep the data, and so the cut points, the same on every run.
        val data = Random(3).nextBytes(200_000)
        val original = splitter.split(data)
        // Joining the chunks in order must give back the input, so no byte is lost or repeated.
        assertContentEquals(data, original.reduce { a, b -> a + b })
        // Every chunk except the last respects the default size bounds. The last holds whatever
        // remains and may be shorter.
        assertTrue(original.dropLast(1).all { it.size in ContentSplitter.DEFAULT_MIN..ContentSplitter.DEFAULT_MAX })
        // At least eight chunks are required, so the shift check below compares a real number of
        // chunks.
        assertTrue(original.size >= 8, "only ${original.size} chunks")

        // Prepending 777 random bytes shifts every offset. Chunks are compared as ByteStrings
        // because arrays compare by identity.
        val shifted = splitter.split(Random(4).nextBytes(777) + data).map { it.toByteString() }.toSet()
        // The first two chunks may change while the cuts fall back into step after the prefix, so
        // only the rest must reappear unchanged.
        val kept = original.drop(2).map { it.toByteString() }
        assertTrue(kept.all { it in shifted }, "${kept.count { it !in shifted }} of ${kept.size} chunks moved")
    }
}
