/*
 * Creates RtcPeer instances through one suspending factory method.
 */
package jp.talvoza.transport.webrtc

interface RtcPlatform {
    suspend fun createPeer(): RtcPeer
}
