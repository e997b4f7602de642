@file:JvmName("OnVoidRtcPlatformKt")

package jp.talvoza.transport.webrtc.jvm

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver

import java.util.concurrent.CompletableFuture

/**
 * Turns the callback API into a CompletableFuture. onFailure completes it with an
 * IllegalStateException holding the native message, so get() throws an ExecutionException that
 * wraps it.
 */
internal fun RTCPeerConnection.setLocalDescription(description: RTCSessionDescription) =
    CompletableFuture<Unit>().also { f ->
        setLocalDescription(description, object : SetSessionDescriptionObserver {
            // A CompletableFuture completes only once, so any later callback is ignored.
            override fun onSuccess() { f.complete(Unit) }
            override fun onFailure(error: String) {
                f.completeExceptionally(IllegalStateException(error))
            }
        })
    }

/**
 * Same adaptation as setLocalDescription, for the remote side.
 */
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
 * Uses default RTCOfferOptions. The future yields the offer but does not apply it; callers set it
 * as the local description themselves.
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
 * Uses default RTCAnswerOptions. A remote offer must already be set on this connection, otherwise
 * onFailure fires.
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
