package jp.talvoza.transport.signaling

import kotlinx.serialization.Serializable

/**
 * シグナリングで送受信するメッセージのエンベロープ。
 *
 * payloadJson の中身はこのクラスでは解釈せず、文字列としてそのまま運ぶ。
 */
@Serializable
data class SignalingEnvelope(
    /** メッセージ種別 (String として持つ)。 */
    val type: String,
    val senderPeerId: String,
    /** null の場合は全 peer への broadcast。 */
    val targetPeerId: String? = null,
    val nonce: Long,
    val timestampMs: Long,
    val payloadJson: String,
) {
    /** 受信者視点: この envelope が自分宛て (broadcast or 自分向け) かを判定する。 */
    fun isFor(peerId: String): Boolean = targetPeerId == null || targetPeerId == peerId
}
