package jp.talvoza.transport.webrtc.jvm

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase

import jp.talvoza.transport.webrtc.RtcPeer
import jp.talvoza.transport.webrtc.RtcPlatform

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [RtcPlatform] for desktop JVM, backed by `dev.onvoid.webrtc`.
 */
public object OnVoidRtcPlatform : RtcPlatform {

    @Volatile
    private var factory: PeerConnectionFactory? = null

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
     * If the default constructor throws, it tries once more with null. A second failure propagates
     * to the caller.
     */
    private fun newPeerConnectionFactory(): PeerConnectionFactory =
        runCatching { PeerConnectionFactory() }
            // retry with an explicitly null audio device module
            .getOrElse { PeerConnectionFactory(null as AudioDeviceModuleBase?) }

    override suspend fun createPeer(): RtcPeer = withContext(Dispatchers.IO) {
        val peer = OnVoidRtcPeer()
        val connection = ensureFactory().createPeerConnection(RTCConfiguration(), peer.observer)
        // The observer must exist before the connection is created, so the connection is attached
        // afterwards.
        peer.attach(connection!!)
        peer
    }

    /**
     * Best-effort check for a Linux audio daemon: it probes with `pactl`, and if none is reachable
     * starts PulseAudio. All failures are swallowed.
     */
    fun ensureAudioDaemonBestEffort() {
        try {
            // exit 0 => a PulseAudio-compatible server is reachable
            if (ProcessBuilder("pactl", "info").start().waitFor() == 0) return
        } catch (e: Exception) {
        }
        try {
            // -D runs the daemon in the background. --exit-idle-time=-1 stops it from exiting when
            // idle.
            ProcessBuilder("pulseaudio", "--exit-idle-time=-1", "-D").start().waitFor()
        } catch (e: Exception) {
        }
    }
}
