/*
 * A command-line entry point that picks one of four modes from the --role= argument: a WebSocket
 * signaling server, a generator that writes a random single-entry pack archive, a sender that
 * offers a pack file through DesktopDistributionRuntime, and a receiver that saves the pack it
 * gets to disk. The sender and receiver find each other through the signaling endpoint and a
 * shared room id, so the signaling process has to be running first, and makepack's output file is
 * the sender's input. Both peer modes wait at most 120 seconds, then stop the runtime and exit the
 * JVM.
 */
package jp.talvoza.app.desktop.p2p

import java.nio.file.Files
import java.nio.file.Paths
import jp.talvoza.app.desktop.runtime.DesktopDistributionRuntime
import jp.talvoza.fsmp.session.ContentChunker
import jp.talvoza.pack.archive.KzipPackArchive
import jp.talvoza.pack.archive.TalvoZaPackWriter
import jp.talvoza.pack.model.TalvoZaPackIndex
import jp.talvoza.pack.model.TalvoZaPackManifest
import jp.talvoza.pack.model.PackEntryDescriptor
import jp.talvoza.pack.model.PackIntegrity
import jp.talvoza.pack.model.PackType
import jp.talvoza.transport.signaling.server.WsSignalingServer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlin.random.Random

/**
 * P2pDemoMain — cross-process P2P 転送デモ CLI。
 *
 * 4 種の役割を同じ jar から --role= で切り替える:
 *   --role=signaling --port=8091
 *   --role=makepack  --out=/tmp/pack.kzip --size=524288
 *   --role=sender    --endpoint=127.0.0.1:8091 --name=alice --pack=/tmp/pack.kzip --room=demo-room
 *   --role=receiver  --endpoint=127.0.0.1:8091 --name=bob   --out=/tmp/received.kzip --room=demo-room
 *
 * sender は完了通知を受けるか、peers 全員の ratio が 0.999 以上になったら停止する。
 */
fun main(args: Array<String>) {
    // Only the first --role= argument counts. With none, role becomes "help" and falls to the
    // usage branch.
    val role = args.firstOrNull { it.startsWith("--role=") }?.removePrefix("--role=") ?: "help"
    when (role) {
        "signaling" -> runSignaling(args)
        "makepack" -> runMakePack(args)
        "sender" -> runSender(args)
        "receiver" -> runReceiver(args)
        else -> {
            println("usage: p2p --role=signaling|makepack|sender|receiver [options]")
            println("  signaling --port=8091")
            println("  makepack  --out=/tmp/pack.kzip --size=524288")
            println("  sender    --endpoint=127.0.0.1:8091 --name=alice --pack=/tmp/pack.kzip --room=demo-room")
            println("  receiver  --endpoint=127.0.0.1:8091 --name=bob --out=/tmp/received.kzip --room=demo-room")
        }
    }
}

private fun runSignaling(args: Array<String>) {
    val server = WsSignalingServer(port = arg(args, "port", "8091").toInt())
    server.start()
    println("[signaling] listening on ws://0.0.0.0:${server.actualPort()}/ws")
    // This loop never ends, so the signaling process runs until it is killed.
    while (true) Thread.sleep(60_000L)
}

/**
 * Returns the text after the first "--key=" match, or the default. For example, "--port=9000" with
 * key "port" gives "9000". Values are not checked here, so a caller's toInt throws on non-numeric
 * input.
 */
private fun arg(args: Array<String>, key: String, default: String): String =
    args.firstOrNull { it.startsWith("--$key=") }?.removePrefix("--$key=") ?: default

private fun runMakePack(args: Array<String>) {
    val out = arg(args, "out", "/tmp/fsmp-demo-pack.kzip")
    val size = arg(args, "size", "524288").toInt()
    // The fixed seed 42 makes every run with the same size produce identical bytes, and so the
    // same entry hash.
    val entry = Random(42).nextBytes(size)
    // The compressed and uncompressed sizes are equal because the entry is stored with compression
    // "NONE".
    val desc = PackEntryDescriptor(
        path = "activity.org",
        compressedSize = size.toLong(),
        uncompressedSize = size.toLong(),
        sha256Hex = ContentChunker.manifestSha256Of(entry),
        compression = "NONE",
    )
    val manifest = TalvoZaPackManifest(
        packType = PackType.FULL,
        createdEpochMs = System.currentTimeMillis(),
        entryDescriptors = listOf(desc),
        metadata = mapOf("demo" to "p2p"),
    )
    val manifestBytes = Json.encodeToString(TalvoZaPackManifest.serializer(), manifest)
        .encodeToByteArray()
    // The index and its integrity record both carry the hash of the JSON-encoded manifest, so the
    // manifest must be serialized before the index is built.
    val manifestSha = ContentChunker.manifestSha256Of(manifestBytes)
    val index = TalvoZaPackIndex(
        manifestSha256Hex = manifestSha,
        entries = listOf(desc),
        integrity = PackIntegrity("SHA-256", manifestSha),
    )
    val archive = KzipPackArchive.create(out)
    TalvoZaPackWriter.writeFromEntries(archive, manifest, index, mapOf("activity.org" to entry))
    // The archive is closed before the size is printed, so Files.size reads the finished file.
    archive.close()
    println("[makepack] wrote $out (${Files.size(Paths.get(out))} bytes)")
}

private fun runSender(args: Array<String>) {
    val endpoint = arg(args, "endpoint", "127.0.0.1:8091")
    val name = arg(args, "name", "alice")
    val room = arg(args, "room", "demo-room")
    val packPath = arg(args, "pack", "/tmp/fsmp-demo-pack.kzip")
    val packBytes = Files.readAllBytes(Paths.get(packPath))

    val runtime = DesktopDistributionRuntime(
        selfPeerId = name,
        signalingEndpoint = "ws://$endpoint/ws",
        roomId = room,
    )
    // The pack is offered before start(), so it is already registered when peers connect.
    runtime.offerPack("demo-pack-1", packBytes)

    runBlocking {
        runtime.start()
        println("[sender:$name] started room=$room, pack=${packBytes.size} bytes, waiting for peers...")

        // 最大 120 秒、完了通知または全 peer ratio>=0.999 で停止
        val started = System.currentTimeMillis()
        val deadline = started + 120_000L
        // The snapshot is polled every 500 ms. When no peers are known, allComplete is false and
        // the wait continues.
        while (System.currentTimeMillis() < deadline) {
            val snap = runtime.snapshot.value
            // 完了通知も停止トリガ
            if (snap.completedPeers.isNotEmpty()) break
            val allComplete = snap.peers.isNotEmpty() && snap.peers.all { it.ratio >= 0.999 }
            if (allComplete) break
            Thread.sleep(500)
        }

        val snap = runtime.snapshot.value
        val peers = snap.peers.associate { it.peerId to it.ratio }
        println("[sender:$name] final peer ratios: $peers sentChunks=${snap.sentChunks}")
        // This is recomputed on the final snapshot. A loop that ended only because of
        // completedPeers prints OK only if every peer ratio is also at least 0.999.
        val allComplete = snap.peers.isNotEmpty() && snap.peers.all { it.ratio >= 0.999 }
        println(if (allComplete) "RESULT: OK" else "RESULT: INCOMPLETE")
    }
    runtime.stop()
    // 残ったスレッドに関わらず JVM を明示終了する
    System.exit(0)
}

private fun runReceiver(args: Array<String>) {
    val endpoint = arg(args, "endpoint", "127.0.0.1:8091")
    val name = arg(args, "name", "bob")
    val room = arg(args, "room", "demo-room")
    val outPath = arg(args, "out", "/tmp/fsmp-demo-received.kzip")

    // This flag is set inside the callback and read only after the latch has been awaited.
    var verifiedResult: Boolean = false
    val latch = CompletableDeferred<Unit>()
    val runtime = DesktopDistributionRuntime(
        selfPeerId = name,
        signalingEndpoint = "ws://$endpoint/ws",
        roomId = room,
    )
    // The bytes are written to outPath even when verified is false. The latch is completed either
    // way.
    runtime.onPackReceived { packId, bytes, verified ->
        verifiedResult = verified
        Files.write(
            Paths.get(outPath), bytes,
        )
        println("[receiver:$name] room=$room pack=$packId verified=$verified bytes=${bytes.size} -> $outPath")
        latch.complete(Unit)
    }

    runBlocking {
        runtime.start()
        println("[receiver:$name] started, waiting for pack...")
        // withTimeoutOrNull returns null on timeout instead of throwing, so latch.isCompleted
        // tells the cases apart. A pack that arrives unverified also prints TIMEOUT.
        withTimeoutOrNull(120_000L) { latch.await() }
        println(if (latch.isCompleted && verifiedResult) "RESULT: OK" else "RESULT: TIMEOUT")
    }
    runtime.stop()
    // The exit code is 0 only when a pack arrived and was verified. Otherwise it is 1.
    System.exit(if (latch.isCompleted && verifiedResult) 0 else 1)
}
