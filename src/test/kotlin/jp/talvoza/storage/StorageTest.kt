/*
 * Checks the file-backed chunk and pack stores, the memory chunk store with a byte quota, and
 * ChunkGarbageCollector. The file stores use a JUnit temp directory, and each suspend call runs
 * inside runBlocking.
 */
package jp.talvoza.storage

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class StorageTest {
    /**
     * JUnit injects a new empty directory here before each test.
     */
    @TempDir
    lateinit var tmp: java.nio.file.Path

    @Test
    fun `file chunk store keeps the first write, leaves no temp file and deletes`() = runBlocking {
        val store = FileChunkStore(tmp.toOkioPath())
        store.putChunk("h1", byteArrayOf(1, 2))
        // A second put under the same hash is ignored, and the bytes from the first write stay.
        store.putChunk("h1", byteArrayOf(9))
        assertContentEquals(byteArrayOf(1, 2), store.getChunk("h1"))
        // Only the "h1" file sits in the chunks directory, so writing left no temporary file
        // behind.
        assertEquals(listOf("h1"), Files.list(tmp.resolve("chunks")).map { it.fileName.toString() }.toList())
        store.deleteChunk("h1")
        assertNull(store.getChunk("h1"))
    }

    @Test
    fun `file pack store replaces a pack stored under the same id`() = runBlocking {
        val store = FilePackStore(tmp.toOkioPath())
        assertNull(store.getPack("p"))
        store.putPack("p", byteArrayOf(1, 2, 3))
        store.putPack("p", byteArrayOf(4))
        // A new FilePackStore over the same root reads the replaced bytes, so the replacement
        // reached the disk.
        assertContentEquals(byteArrayOf(4), FilePackStore(tmp.toOkioPath()).getPack("p"))
    }

    @Test
    fun `chunk store refuses a put over the quota and frees quota on delete and replace`() = runBlocking {
        // Quota trace: putting 4 bytes under a uses 4. Replacing a with 5 bytes frees the old 4,
        // so 5 are used. Adding b brings it to 10. A 1-byte put would make 11, so it throws and
        // stores nothing. Deleting b drops usage to 5, and c brings it back to 10.
        val quota = StorageQuota(maxBytes = 10)
        val store = MemoryChunkStore(quota)
        store.putChunk("a", ByteArray(4))
        store.putChunk("a", ByteArray(5))
        assertEquals(5, quota.usedBytes)
        store.putChunk("b", ByteArray(5))
        assertFailsWith<IllegalStateException> { store.putChunk("c", ByteArray(1)) }
        assertNull(store.getChunk("c"))
        assertEquals(10, quota.usedBytes)
        store.deleteChunk("b")
        store.putChunk("c", ByteArray(5))
        assertEquals(10, quota.usedBytes)
    }

    @Test
    fun `garbage collection deletes only unreferenced chunks`() = runBlocking {
        val store = FileChunkStore(tmp.toOkioPath())
        listOf("a", "b", "c").forEach { store.putChunk(it, it.encodeToByteArray()) }
        // prune gets every stored hash and the live set {b}. It deletes a and c and returns how
        // many it deleted.
        assertEquals(2, ChunkGarbageCollector.prune(store, listOf("a", "b", "c"), setOf("b")))
        assertNull(store.getChunk("a"))
        assertNull(store.getChunk("c"))
        assertContentEquals("b".encodeToByteArray(), store.getChunk("b"))
    }
}
