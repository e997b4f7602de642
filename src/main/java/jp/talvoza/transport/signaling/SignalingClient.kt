/*
 * Contract for a signaling transport that sends envelopes and exposes received ones as a shared
 * flow.
 */
package jp.talvoza.transport.signaling

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

interface SignalingClient {
    val incoming: SharedFlow<SignalingEnvelope>
    val connected: Boolean
    /**
     * Implementations that don't override this report the room "default".
     */
    val roomId: String get() = "default"
    suspend fun connect()
    suspend fun send(envelope: SignalingEnvelope)
    suspend fun close()

    fun outgoing(): Flow<SignalingEnvelope>
}
