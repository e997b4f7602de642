/*
 * Runs the desktop side of pack distribution. On start it loads configuration, can launch a local
 * WebSocket signaling server, and connects a WebRTC mesh transport to a ContentTransferService
 * whose callbacks update counters, completed peers and engine route feedback. A 250 ms tick loop
 * advertises the current pack once peers are present, builds a DecisionContext from each peer's
 * receive ratio, asks the FSMP engine for a plan and pumps chunks within its byte budget. State is
 * published as immutable DistributionSnapshot and ConfigSnapshot values through StateFlows. A pack
 * offered before start is registered with the sender when start runs.
 */
package jp.talvoza.app.desktop.runtime

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.FsmpConfiguration
import jp.talvoza.fsmp.FsmpEngine
import jp.talvoza.fsmp.message.RouteFeedback
import jp.talvoza.fsmp.pipeline.DecisionContext
import jp.talvoza.fsmp.waterline.WaterlineState
import jp.talvoza.transport.api.FsmpTransportEvent
import jp.talvoza.transport.api.FsmpTransportState
import jp.talvoza.transport.mesh.WebRtcMeshTransport
import jp.talvoza.transport.net.ContentTransferService
import jp.talvoza.transport.signaling.WsSignalingClient
import jp.talvoza.transport.signaling.server.WsSignalingServer
import jp.talvoza.transport.webrtc.jvm.OnVoidRtcPlatform
import jp.talvoza.ui.component.UiWaterline
import jp.talvoza.ui.runtime.ConfigRuntime
import jp.talvoza.ui.runtime.ConfigSnapshot
import jp.talvoza.ui.runtime.DistributionRuntime
import jp.talvoza.ui.runtime.DistributionSnapshot
import jp.talvoza.ui.runtime.UiConfigField
import jp.talvoza.ui.runtime.UiPackSync
import jp.talvoza.ui.runtime.UiPeerSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The default peer id is the current millis modulo 100000, so a clock ending in 1234567 gives
 * "desktop-34567", and two instances can get the same id.
 */
public class DesktopDistributionRuntime(
    private val selfPeerId: String = "desktop-${System.currentTimeMillis() % 100000}",
    private val signalingEndpoint: String = "ws://127.0.0.1:8091/ws",
    private val embedSignalingServer: Boolean = false,
    private val signalingPort: Int = 8091,
    private val roomId: String = "default",
) : DistributionRuntime, ConfigRuntime {
    /**
     * SupervisorJob keeps a failure in the event collector or the tick loop from cancelling the
     * other. stop cancels this scope, so coroutines launched by a later start do not run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val configStore = DesktopConfigStore()
    @Volatile public var configuration: FsmpConfiguration = FsmpConfiguration.DEFAULT
        private set
    /**
     * reloadConfig and update replace the whole engine instead of changing it. Feedback callbacks
     * and the engine getter always read the latest one.
     */
    @Volatile private var currentEngine: FsmpEngine = FsmpEngine(FsmpConfiguration.DEFAULT)
    @Volatile private var transport: WebRtcMeshTransport? = null
    @Volatile private var service: ContentTransferService? = null
    @Volatile private var signalingServer: WsSignalingServer? = null

    /**
     * A savedAtMillis of 0 marks the snapshot as loaded rather than saved in this session.
     */
    public fun reloadConfig(): FsmpConfiguration {
        configuration = configStore.load()
        currentEngine = FsmpEngine(configuration)
        refreshConfigSnapshot(savedAtMillis = 0L)
        return configuration
    }
    private val _snapshot = MutableStateFlow(DistributionSnapshot())
    override val snapshot: StateFlow<DistributionSnapshot> = _snapshot
    private val _config = MutableStateFlow(ConfigSnapshot())
    override val config: StateFlow<ConfigSnapshot> = _config

    /**
     * Grows across packs and is only added to by the tick loop after each pump.
     */
    private var sentChunks = 0L
    private var receivedPacks = 0
    private var lastEvent = "idle"

    /**
     * Called after receivedPacks and lastEvent have been updated for the incoming pack.
     */
    private var packReceiver: (suspend (String, ByteArray, Boolean) -> Unit)? = null
    public fun onPackReceived(handler: suspend (String, ByteArray, Boolean) -> Unit) { packReceiver = handler }

    /**
     * start must finish before startDistribution or buildWorkspacePack do anything, because both
     * return early while service or transport is null.
     */
    override suspend fun start() {
        reloadConfig()
        OnVoidRtcPlatform.ensureAudioDaemonBestEffort()
        var endpoint = signalingEndpoint
        if (embedSignalingServer) {
            val server = WsSignalingServer(signalingPort)
            server.start()
            signalingServer = server
            // The endpoint is rewritten to the port the embedded server reports on loopback, so
            // the client connects to that server rather than to signalingEndpoint.
            endpoint = "ws://127.0.0.1:${server.actualPort()}/ws"
        }
        lastEvent = "starting $endpoint room=$roomId"
        val signaling = WsSignalingClient(endpoint, selfPeerId, roomId)
        val webRtcTransport = WebRtcMeshTransport(PeerId(selfPeerId), signaling, OnVoidRtcPlatform, scope)
        // The chunk size is four frames, capped at 16384. Any frame size that update allows (4096
        // or more) gives 16384. It is fixed here, which is why update says a restart applies it.
        val contentService = ContentTransferService(
            transport = webRtcTransport,
            scope = scope,
            chunkSizeBytes = (configuration.frameSizeBytes * 4).coerceAtMost(16 * 1024),
            ackEveryChunks = configuration.ackGranularityChunks,
            nowMs = { System.currentTimeMillis() },
            onPackReceived = { pack, bytes, verified ->
                receivedPacks += 1
                lastEvent = "pack received $pack verified=$verified bytes=${bytes.size}"
                packReceiver?.invoke(pack, bytes, verified)
            },
            onRouteFeedback = { peer, success, rtt ->
                currentEngine.applyFeedback(RouteFeedback("rt", selfPeerId, peer.value, success, rtt, "NORMAL"))
            },
            onProgress = { refreshSnapshot(endpoint, webRtcTransport) },
            onSenderComplete = { pack, peer ->
                completedPeers.add(peer.value)
                lastEvent = "peer ${peer.value} completed $pack"
            },
        )
        // Both fields are set before the loops start, so tickLoop's early return on a null service
        // cannot occur.
        service = contentService
        transport = webRtcTransport
        // A pack offered before start is registered with the new sender.
        val offeredPackId = currentPackId
        if (offeredPackId != null && currentPackBytes.isNotEmpty()) {
            contentService.sender.register(offeredPackId, currentPackBytes)
        }
        contentService.start()
        webRtcTransport.start()
        // Transport events are collected in their own coroutine for as long as the scope lives.
        scope.launch { webRtcTransport.events.collect { event -> onTransportEvent(event, endpoint, webRtcTransport) } }
        scope.launch { tickLoop(endpoint, webRtcTransport) }
        lastEvent = "connected to signaling $endpoint"
        refreshSnapshot(endpoint, webRtcTransport)
    }

    /**
     * runBlocking holds the calling thread until the transport has closed. Only then are the
     * server stopped and the scope cancelled, which ends the tick loop and the event collector.
     */
    override fun stop() {
        kotlinx.coroutines.runBlocking { transport?.close() }
        signalingServer?.stop()
        scope.cancel()
    }

    /**
     * Returns silently before start. With no roster peers, only lastEvent and the snapshot change.
     */
    override fun startDistribution() {
        val currentTransport = transport ?: return
        val currentService = service ?: return
        val targets = currentTransport.roster.toList()
        if (targets.isEmpty()) {
            lastEvent = "no peers connected"
            refreshSnapshot()
            return
        }
        // When no pack was offered, buildWorkspacePack sets currentPackId and currentPackBytes, so
        // the next line reads the bytes it just built.
        val packId = currentPackId ?: buildWorkspacePack()
        val bytes = currentPackBytes
        if (packId == null || bytes.isEmpty()) { lastEvent = "no pack available"; refreshSnapshot(); return }
        // distribute runs off the caller's thread. A false result leaves advertised false, so the
        // tick loop tries again on later ticks.
        scope.launch {
            val ok = currentService.distribute(packId, bytes, targets)
            if (ok) { advertised = true; lastEvent = "advertising $packId to ${targets.size} peers" }
            else lastEvent = "waiting for channel to open"
            refreshSnapshot()
        }
    }

    /**
     * Set only by offerPack and buildWorkspacePack, each of which also resets advertised and
     * completedPeers.
     */
    public var currentPackId: String? = null
        private set
    public var currentPackBytes: ByteArray = byteArrayOf()
        private set

    /**
     * Before start, service is null and registration is skipped here; start registers the pack
     * instead.
     */
    public fun offerPack(packId: String, bytes: ByteArray) {
        currentPackId = packId
        currentPackBytes = bytes
        // A new pack is advertised afresh, and no peer has completed it yet.
        advertised = false
        completedPeers.clear()
        service?.sender?.register(packId, bytes)
        refreshSnapshot()
    }

    /**
     * Gates the tick loop's advertisement so that distribute succeeds once per pack.
     */
    private var advertised = false
    // Added to from the service's callbacks on IO threads while refreshSnapshot reads it.
    private val completedPeers = java.util.concurrent.CopyOnWriteArraySet<String>()

    /**
     * When null, the fixed default org document is packed.
     */
    public var workspaceOrgProvider: (() -> String)? = null

    /**
     * Returns null before start. The id has one-second resolution, so two builds within the same
     * second reuse the same id.
     */
    public fun buildWorkspacePack(): String? {
        val contentService = service ?: return null

        val packId = "workspace-pack-${System.currentTimeMillis() / 1000}"
        val orgContent = workspaceOrgProvider?.invoke() ?: defaultOrgDocument()
        val orgBytes = orgContent.encodeToByteArray()

        val entry = jp.talvoza.pack.model.PackEntryDescriptor(
            path = "activity.org", uncompressedSize = orgBytes.size.toLong(),
            compressedSize = orgBytes.size.toLong(),
            sha256Hex = jp.talvoza.fsmp.session.ContentChunker.sha256Of(orgBytes),
            compression = "NONE",
        )
        val manifest = jp.talvoza.pack.model.TalvoZaPackManifest(
            packType = jp.talvoza.pack.model.PackType.FULL,
            createdEpochMs = System.currentTimeMillis(),
            entryDescriptors = listOf(entry), metadata = mapOf("workspace" to "talvoza"),
        )
        val index = jp.talvoza.pack.model.TalvoZaPackIndex(
            manifestSha256Hex = jp.talvoza.fsmp.session.ContentChunker.sha256Of(orgBytes),
            entries = listOf(entry),
            integrity = jp.talvoza.pack.model.PackIntegrity("SHA-256", jp.talvoza.fsmp.session.ContentChunker.sha256Of(orgBytes)),
        )
        // The pack bytes are the raw UTF-8 org text, the same bytes whose hash is recorded in the
        // entry.
        currentPackId = packId; currentPackBytes = orgBytes
        advertised = false; completedPeers.clear()
        contentService.sender.register(packId, orgBytes)
        lastEvent = "pack built: $packId (${orgBytes.size} bytes, activity.org)"
        refreshSnapshot()
        return packId
    }

    private fun defaultOrgDocument(): String = listOf(
        "* 探究活動 2026",
        "SCHEDULED: <2026-09-01 Tue>",
        "** 実験: 水温と溶存酸素",
        "DEADLINE: <2026-09-10 Thu>",
        "| 試行 | 水温 | DO |",
        "|------+------|----|",
        "| 1    | 15   | 9.2 |",
        "| 2    | 20   | 8.1 |",
        "| 3    | 25   | 7.0 |",
        "** 発表準備",
        "TODO グラフを生成する",
        "TODO 発表資料を構成する",
    ).joinToString("\n")

    /**
     * Each tick sleeps 250 ms, then retries advertisement, plans and pumps. Every 20th tick, about
     * every 5 seconds, it evaporates routes.
     */
    private suspend fun tickLoop(endpoint: String, currentTransport: WebRtcMeshTransport) {
        val currentService = service ?: return
        var tickCount = 0
        while (scope.isActive) {
            delay(250)
            tickCount += 1
            val targets = currentTransport.roster.toList()
            val packId = currentPackId

            // Keeps retrying on each tick until distribute reports success, for example once a
            // data channel opens.
            if (packId != null && targets.isNotEmpty() && !advertised) {
                val ok = currentService.distribute(packId, currentPackBytes, targets)
                if (ok) { advertised = true; lastEvent = "advertising $packId to ${targets.size} peers" }
            }

            if (packId != null && targets.isNotEmpty()) {
                val waterlines = targets.map { peer ->
                    val ratio = currentService.sender.receivedRatio(peer.value, packId)
                    // The chunk count is the ratio times the pack's total, truncated. A ratio of
                    // 0.5 with 7 chunks gives 3. Both values are 0 while the pack is not
                    // advertised.
                    WaterlineState(jp.talvoza.domain.identity.PackId(packId), peer, (ratio * totalChunksFor(packId)).toInt(), totalChunksFor(packId))
                }
                val decisionContext = DecisionContext(
                    nowMs = System.currentTimeMillis(),
                    peers = targets.map { jp.talvoza.fsmp.peer.FsmpPeer(it) },
                    waterlineStates = waterlines,
                    pendingRepairIndexes = mapOf(packId to currentService.sender.missingIndexes(targets.firstOrNull()?.value ?: "", packId)),
                    deadlineSlackMs = configuration.deadlineSlackMs,
                )
                // The engine getter is read on every tick, so a plan always comes from the engine
                // built by the latest update.
                val plan = engine.plan(decisionContext)
                val hadSent = sentChunks
                // The plan's budgetBytes limits how much the pump sends to the roster on this
                // tick.
                val sent = currentService.pump(packId, plan.budgetBytes, targets)
                sentChunks += sent
                // The snapshot is refreshed only when this tick actually sent chunks.
                if (sentChunks > hadSent) refreshSnapshot(endpoint, currentTransport)
            }
            if (tickCount % 20 == 0) { engine.evaporateRoutes(); refreshSnapshot(endpoint, currentTransport) }
        }
    }

    /**
     * Returns 0 when there is no service or no advertisement for the pack yet.
     */
    private fun totalChunksFor(packId: String): Int =
        service?.sender?.advertiseFor(packId)?.totalChunks ?: 0

    /**
     * Only state changes and route feedback are handled; every other event type is ignored.
     */
    private fun onTransportEvent(event: FsmpTransportEvent, endpoint: String, currentTransport: WebRtcMeshTransport) {
        when (event) {
            is FsmpTransportEvent.StateChanged -> { lastEvent = "peer ${event.peerId.value} ${event.state.name.lowercase()}"; refreshSnapshot(endpoint, currentTransport) }
            is FsmpTransportEvent.RouteFeedbackSignal -> currentEngine.applyFeedback(RouteFeedback("rt", selfPeerId, event.peerId.value, event.success, event.rttMs, "NORMAL"))
            else -> Unit
        }
    }

    /**
     * Called with no arguments from UI paths, this falls back to the configured endpoint and
     * current transport. Before start, the transport is null, so the peer list is empty.
     */
    private fun refreshSnapshot(endpoint: String = signalingEndpoint, currentTransport: WebRtcMeshTransport? = transport) {
        val contentService = service
        val peers = currentTransport?.let { activeTransport ->
            // A peer that completed stays listed after it leaves the roster, as not connected.
            (activeTransport.roster + completedPeers.map { PeerId(it) }).map { peerId ->
                val connected = peerId in activeTransport.roster
                // A peer's ratio is 0.0 when no pack is current or the service is missing.
                val ratio = currentPackId?.let { pid -> contentService?.sender?.receivedRatio(peerId.value, pid) } ?: 0.0
                // Completed peers are shown at 1.0 whatever the sender currently reports.
                val effectiveRatio = if (peerId.value in completedPeers) 1.0 else ratio
                UiPeerSync(peerId.value, connected, effectiveRatio, levelFor(effectiveRatio))
            }
        } ?: emptyList()
        val packId = currentPackId
        // The pack row combines the sender's chunk total, this node's own receive ratio and the
        // per-peer ratios already computed above.
        val packs = if (packId != null && contentService != null) {
            val advertise = contentService.sender.advertiseFor(packId)
            val totalChunks = advertise?.totalChunks ?: 0
            val receivedRatio = contentService.receiver.receivedRatio(packId)
            val peerRatios = peers.associate { it.peerId to it.ratio }
            listOf(UiPackSync(packId, totalChunks, peerRatios, receivedRatio))
        } else emptyList()
        // The connected flag comes from the transport field, not from the currentTransport
        // parameter.
        _snapshot.value = DistributionSnapshot(selfPeerId, endpoint, transport?.state == FsmpTransportState.CONNECTED, configStore.summary(), true, peers, packs, lastEvent, sentChunks, receivedPacks, completedPeers.toList())
    }

    private val engine: FsmpEngine
        get() = currentEngine
    /**
     * For an unknown key the configuration is kept, but it is still rebuilt, saved and logged. A
     * max_direct_peers value of 40.7 becomes 40 and is then clamped to 32.
     */
    override fun update(fieldKey: String, value: Double) {
        configuration = when (fieldKey) {
            "w_focus_card" -> configuration.copy(obScaWFocusCard = value.coerceIn(0.0, 1.0))
            "max_direct_peers" -> configuration.copy(maxDirectPeers = value.toInt().coerceIn(1, 32))
            "usable_target_ratio" -> configuration.copy(usableTargetRatio = value.coerceIn(0.1, 1.0))
            "frame_size_bytes" -> configuration.copy(frameSizeBytes = value.toInt().coerceIn(4096, 65536))
            "evaporation_rate" -> configuration.copy(acoEvaporationRate = value.coerceIn(0.0, 1.0))
            "per_peer_bandwidth_kbps" -> configuration.copy(perPeerBandwidthKbps = value.toInt().coerceIn(64, 8192))
            else -> configuration
        }
        currentEngine = FsmpEngine(configuration)
        configStore.save(configuration)
        lastEvent = "config saved: $fieldKey=$value (restart applies chunk size)"
        refreshConfigSnapshot(savedAtMillis = System.currentTimeMillis())
    }

    /**
     * The field bounds shown in the UI match the clamps that update applies.
     */
    private fun refreshConfigSnapshot(savedAtMillis: Long) {
        _config.value = ConfigSnapshot(
            configDir = configStore.summary(),
            fields = listOf(
                UiConfigField("frame_size_bytes", "frame size (bytes)", configuration.frameSizeBytes.toDouble(), 4096.0, 65536.0),
                UiConfigField("per_peer_bandwidth_kbps", "bandwidth per peer (kbps)", configuration.perPeerBandwidthKbps.toDouble(), 64.0, 8192.0),
                UiConfigField("max_direct_peers", "max direct peers", configuration.maxDirectPeers.toDouble(), 1.0, 32.0),
                UiConfigField("usable_target_ratio", "usable target ratio", configuration.usableTargetRatio, 0.1, 1.0),
                UiConfigField("w_focus_card", "OB-SCA-V w_focus_card", configuration.obScaWFocusCard, 0.0, 1.0),
                UiConfigField("evaporation_rate", "ACO evaporation rate", configuration.acoEvaporationRate, 0.0, 1.0),
            ),
            lastSavedAtMs = savedAtMillis,
        )
    }

    /**
     * With usableTargetRatio at 0.8, a ratio of 0.5 gives BASE and 0.9 gives USABLE. Because
     * USABLE is tested first, a target below 0.25, such as 0.1, makes ratios from 0.1 up to 0.25
     * USABLE.
     */
    private fun levelFor(ratio: Double): UiWaterline = when {
        ratio >= 1.0 -> UiWaterline.FULL
        ratio >= configuration.usableTargetRatio -> UiWaterline.USABLE
        ratio >= 0.25 -> UiWaterline.BASE
        else -> UiWaterline.PREVIEW
    }
}
