/*
 * Supplies desktop peers from one process-wide native factory that is created lazily. createPeer
 * builds the peer adapter first, because its observer must be passed to createPeerConnection, and
 * then attaches the connection that comes back. The extension functions at the end turn the
 * library's callback-based description calls into CompletableFutures. Each future completes with
 * the result or fails with an IllegalStateException holding the library's error text, and the peer
 * adapter blocks on them with get. A separate helper tries to make a Linux audio server reachable.
 */
package jp.talvoza.transport.webrtc.jvm

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase

import java.util.concurrent.CompletableFuture

import jp.talvoza.transport.webrtc.RtcPeer
import jp.talvoza.transport.webrtc.RtcPlatform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [RtcPlatform] for desktop JVM, backed by `dev.onvoid.webrtc`.
 */
public object OnVoidRtcPlatform : RtcPlatform {

    /**
     * Volatile lets the unlocked first check in ensureFactory see a factory that another thread
     * has published.
     */
    @Volatile
    private var factory: PeerConnectionFactory? = null

    /**
     * This is double-checked locking. Once the factory exists, callers return without locking, and
     * the second check inside the lock stops two racing callers from building two factories.
     */
    fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        synchronized(this) {
            factory?.let { return it }
            val created = newPeerConnectionFactory()
            factory = created
            return created
        }
    }

    /**
     * If the default constructor throws, a factory without an audio device module is tried. If
     * that also throws, the exception reaches the caller and no factory is stored, so the next
     * call tries again.
     */
    private fun newPeerConnectionFactory(): PeerConnectionFactory =
        runCatching { PeerConnectionFactory() }
            // retry with an explicitly null audio device module
            .getOrElse { PeerConnectionFactory(null as AudioDeviceModuleBase?) }

    /**
     * Factory creation and connection setup run on the IO dispatcher rather than the caller's
     * thread.
     */
    override suspend fun createPeer(): RtcPeer = withContext(Dispatchers.IO) {
        val peer = OnVoidRtcPeer()
        val connection = ensureFactory().createPeerConnection(RTCConfiguration(), peer.observer)
        // A null connection throws here, before any peer is returned.
        peer.attach(connection!!)
        peer
    }

    /**
     * Best-effort check for a Linux audio daemon: it probes with `pactl`, and if none is reachable
     * starts PulseAudio. All failures are swallowed.
     */
    fun ensureAudioDaemonBestEffort() {
        // If pactl is missing it throws, and control falls through to the start attempt below.
        try {
            // exit 0 => a PulseAudio-compatible server is reachable
            if (ProcessBuilder("pactl", "info").start().waitFor() == 0) return
        } catch (e: Exception) {
        }
        try {
            // -D runs the server as a daemon, and an exit idle time of -1 keeps it from exiting
            // when idle. waitFor returns once the launching process exits.
            ProcessBuilder("pulseaudio", "--exit-idle-time=-1", "-D").start().waitFor()
        } catch (e: Exception) {
        }
    }
}

/**
 * The returned future completes from the library's observer callback, so the peer adapter can wait
 * on it with get.
 */
internal fun RTCPeerConnection.setLocalDescription(description: RTCSessionDescription) =
    CompletableFuture<Unit>().also { f ->
        setLocalDescription(description, object : SetSessionDescriptionObserver {
            override fun onSuccess() { f.complete(Unit) }
            override fun onFailure(error: String) {
                f.completeExceptionally(IllegalStateException(error))
            }
        })
    }

internal fun RTCPeerConnection.setRemoteDescription(description: RTCSessionDescription) =
    CompletableFuture<Unit>().also { f ->
        setRemoteDescription(description, object : SetSessionDescriptionObserver {
            override fun onSuccess() { f.complete(Unit) }
            override fun onFailure(error: String) {
                f.completeExceptionally(IllegalStateException(error))
            }
        })
    }

/**
 * Default offer options are used, and the generated description is returned without being applied.
 */
internal fun RTCPeerConnection.createOfferFuture(): CompletableFuture<RTCSessionDescription> =
    CompletableFuture<RTCSessionDescription>().also { f ->
        createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) { f.complete(description) }
            override fun onFailure(error: String) {
                f.completeExceptionally(IllegalStateException(error))
            }
        })
    }

/**
 * The answer is only generated here, and the caller then applies it as the local description.
 */
internal fun RTCPeerConnection.createAnswerFuture(): CompletableFuture<RTCSessionDescription> =
    CompletableFuture<RTCSessionDescription>().also { f ->
        createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) { f.complete(description) }
            override fun onFailure(error: String) {
                f.completeExceptionally(IllegalStateException(error))
            }
        })
    }
