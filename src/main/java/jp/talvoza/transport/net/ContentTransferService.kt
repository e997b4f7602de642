package jp.talvoza.transport.net

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.session.ChunkVerifyResult
import jp.talvoza.fsmp.session.ContentAck
import jp.talvoza.fsmp.session.ContentAdvertise
import jp.talvoza.fsmp.session.ContentChunk
import jp.talvoza.fsmp.session.ContentComplete
import jp.talvoza.fsmp.session.ContentReceiverSession
import jp.talvoza.fsmp.session.ContentSenderSession
import jp.talvoza.fsmp.session.ContentTransferMessage
import jp.talvoza.transport.api.FsmpTransport

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * FSMP コンテンツ転送の配線サービス。`transport.incoming` 流を受信する。
 *
 * - 送信側: [distribute] でパックを登録し広告、相手の欠損を [pump]（予算制）で分散送信。
 * - 受信側: 広告→ack、チャンク→検証+保存→欠損0で complete を送信側へ返す。
 * - 応答（ack/complete）は受信した相手へ返す。広告/チャンクは target へ直接送る。
 */
class ContentTransferService(
    private val transport: FsmpTransport,
    private val scope: CoroutineScope,
    private val chunkSizeBytes: Int = 64 * 1024,
    private val ackEveryChunks: Int = 8,
    private val nowMs: () -> Long,
    private val onPackReceived: suspend (packId: String, manifestPayloadBytes: ByteArray, manifestVerified: Boolean) -> Unit = { _, _, _ -> },
    /** 経路品質フィードバック（成否と遅延ms）。 */
    private val onRouteFeedback: suspend (peer: PeerId, success: Boolean, latencyMs: Double) -> Unit = { _, _, _ -> },
    /** 状態（bitmap等）を逐次更新したことを呼び出し側へ通知。 */
    private val onProgress: suspend () -> Unit = {},
    private val onSenderComplete: suspend (String, PeerId) -> Unit = { _, _ -> },
) {
    val sender = ContentSenderSession(chunkSizeBytes = chunkSizeBytes)
    val receiver = ContentReceiverSession()
    // 遅延計測： (packId, peer, index) → チャンク送信時刻(ms)
    private val chunkSentAt = HashMap<Triple<String, String, Int>, Long>()
    // (packId, peer, index) → 送信して未 ack のバイト数（再送分も加算）
    private val unackedBytes = HashMap<Triple<String, String, Int>, Long>()
    // (packId, peer) → 予算超過で送らなかったチャンク。次の pump で最初に送る
    private val heldChunks = HashMap<Pair<String, String>, ContentChunk>()
    private val completedPacks = LinkedHashSet<String>()
    // chunkSentAt（送信とackを別コルーチンが触る）への排他アクセス
    private val sentAtLock = Mutex()
    // 未知キーを無視する JSON コーデック。チャンク payload は Base64 文字列化した wire 形（ChunkWire）で送る。
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class ChunkWire(
        val packId: String,
        val index: Int,
        val payloadB64: String,
        val sha256: String,
    )

    /** 受信ループを開始。 */
    fun start() {
        scope.launch {
            transport.incoming.collect { (from, bytes) ->
                // 受信ハンドラの例外で受信ループを落とさないよう隔離する。
                try {
                    handle(from, bytes)
                } catch (_: Throwable) {
                    // 失敗は無視して受信を続ける
                }
            }
        }
    }

    /** 送信側: パックを登録し、targets へ広告する。全 target へ送信できたら true。 */
    suspend fun distribute(packId: String, bytes: ByteArray, targets: List<PeerId>): Boolean {
        val advertise = sender.register(packId, bytes)
        val encoded = encode(advertise)
        var delivered = true
        // The send call comes before `&&` so every target gets the advertise even after an earlier
        // failure; the result is true only if all sends succeeded.
        for (t in targets) delivered = transport.send(t, encoded) && delivered
        return delivered
    }

    /** 送信側: targets へ順に予算内のチャンクを分散送信。送ったチャンク数を返す。 */
    suspend fun pump(packId: String, budgetBytes: Long, targets: List<PeerId>): Int {
        var sentCount = 0
        var budget = budgetBytes
        for (t in targets) {
            var perPeer = 0
            // 各 peer に少なくとも1チャンクは送る（最初の1チャンクは予算を超えても送り、以後は予算内）。
            while (true) {
                // The budget is shared across all targets. Each peer gets its first chunk even
                // when the budget is already spent, so a pump over N targets can send at least N
                // chunks.
                if (budget <= 0 && perPeer > 0) break
                val chunk = heldChunks.remove(packId to t.value) ?: sender.nextChunkFor(t.value, packId) ?: break
                val bytes = encode(chunk)
                // An over-budget chunk ends this peer's turn, and later targets still get their
                // first chunk. For example, with a budget of 100 and 70-byte encoded chunks over two
                // peers, each peer gets one chunk and the call returns 2. The chunk is held and
                // goes first in the next pump, so it keeps its turn.
                if (perPeer > 0 && bytes.size > budget) {
                    heldChunks[packId to t.value] = chunk
                    break
                }
                val ok = transport.send(t, bytes)
                // A failed send ends this peer's turn only.
                if (!ok) break
                sentAtLock.withLock {
                    chunkSentAt[Triple(packId, t.value, chunk.index)] = nowMs()
                    unackedBytes.merge(Triple(packId, t.value, chunk.index), bytes.size.toLong(), Long::plus)
                }
                budget -= bytes.size
                sentCount++
                perPeer++
            }
        }
        return sentCount
    }

    // 受信した1メッセージを処理する。
    internal suspend fun handle(from: PeerId, bytes: ByteArray) {
        when (val m = decode(bytes) ?: return) {
            is ContentAdvertise -> {
                // 受理されたら bitmap の ack を広告元へ返送
                if (receiver.onAdvertise(m)) {
                    receiver.bitmap(m.packId)?.let {
                        transport.send(from, encode(ContentAck(m.packId, transport.peerId.value, it)))
                    }
                }
            }
            is ContentChunk -> when (val res = receiver.onChunk(m)) {
                ChunkVerifyResult.REJECTED_HASH_MISMATCH -> {
                    // sha256 不一致：経路へ失敗をフィードバック
                    onRouteFeedback(from, false, 0.0)
                }
                ChunkVerifyResult.STORED -> {
                    // bitmap が取れない場合は進捗報告をスキップ（不正状態を throw で落とさない）
                    val received = receiver.bitmap(m.packId) ?: return
                    val got = received.count { it }
                    // An ack goes back once for every ackEveryChunks stored chunks (counted from set
                    // bits, so with 4: 4, 8, 12…) and always on completion.
                    if (got % ackEveryChunks == 0 || receiver.isComplete(m.packId)) {
                        transport.send(from, encode(ContentAck(m.packId, transport.peerId.value, received)))
                    }
                    // The pack is marked before assembling, so chunks that arrive later never
                    // trigger a second complete. If assembly returns null, it is not retried.
                    if (receiver.isComplete(m.packId) && m.packId !in completedPacks) {
                        completedPacks += m.packId
                        // 欠損0：組み立てて complete を送信側へ返す
                        val assembled = receiver.assemble(m.packId)
                        if (assembled != null) {
                            transport.send(from, encode(ContentComplete(m.packId, transport.peerId.value, assembled.manifestSha256, assembled.bytes.size.toLong())))
                            onPackReceived(m.packId, assembled.bytes, assembled.manifestVerified)
                        }
                    }
                }
                else -> {
                    // その他の結果は保存されないため進捗通知のみ
                }
            }
            is ContentAck -> {
                // 送信側: 相手の bitmap で進捗更新
                sender.onAck(ContentAck(m.packId, from.value, m.received))
                // ack されたチャンクのバイトを transport の in-flight から解放する
                val released = sentAtLock.withLock {
                    m.received.withIndex().filter { it.value }.sumOf { unackedBytes.remove(Triple(m.packId, from.value, it.index)) ?: 0L }
                }
                if (released > 0) transport.onAcked(from, released)
                // チャンク送信→ack までの遅延を経路フィードバックへ。
                measureAck(m.packId, from, m.received)?.let { lat ->
                    onRouteFeedback(from, true, lat.toDouble())
                }
            }
            is ContentComplete -> onSenderComplete(m.packId, from)
        }
        // This runs for every decoded message, including rejected chunks.
        onProgress()
    }

    /** packId と相手に対応する、ack された全チャンクの送信記録を取り除き、最新の送信からの経過msを返す。 */
    private suspend fun measureAck(packId: String, from: PeerId, received: List<Boolean>): Long? = sentAtLock.withLock {
        // Every acked chunk's record is dropped, so the map only holds unacked sends. The newest
        // of them is the send that this ack answers.
        val t = received.withIndex().filter { it.value }.mapNotNull { chunkSentAt.remove(Triple(packId, from.value, it.index)) }.maxOrNull() ?: return null
        return nowMs() - t
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun encode(m: ContentTransferMessage): ByteArray = when (m) {
        is ContentChunk -> json.encodeToString(ChunkWire.serializer(), ChunkWire(m.packId, m.index, Base64.encode(m.payload), m.sha256))
            .encodeToByteArray()
        else -> json.encodeToString(ContentTransferMessage.serializer(), m).encodeToByteArray()
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun decode(bytes: ByteArray): ContentTransferMessage? = try {
        val s = bytes.decodeToString()
        val obj = json.parseToJsonElement(s) as? JsonObject
        // Chunks travel as ChunkWire, not the polymorphic form, so the payloadB64 key is what
        // identifies them.
        if (obj != null && obj.containsKey("payloadB64")) {
            val w = json.decodeFromString(ChunkWire.serializer(), s)
            ContentChunk(w.packId, w.index, Base64.decode(w.payloadB64), w.sha256)
        } else {
            json.decodeFromString(ContentTransferMessage.serializer(), s)
        }
    } catch (_: Exception) {
        // Any undecodable input yields null, and handle drops it without calling onProgress.
        null
    }
}
