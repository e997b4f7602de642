package jp.talvoza.fsmp.message

import kotlinx.serialization.Serializable

/**
 * Repair response message (msgType = "repair.response").
 *
 * Carries identifying metadata for the repaired pack section (packId, chunkIndex, chunkHash).
 *
 * Fields:
 * - [streamId]    : ストリーム識別子
 * - [packId]      : パックの識別子
 * - [chunkIndex]  : チャンクインデックス
 * - [chunkHash]   : チャンクのハッシュ
 * - [flags]       : プロトコルフラグ (既定値 0)
 * - [bodyHash]    : 本文ハッシュ (既定値 "")
 */
@Serializable
data class RepairResponse(
    override val streamId: String,
    val packId: String,
    val chunkIndex: Int,
    val chunkHash: String,
    override val flags: Int = 0,
    override val bodyHash: String = "",
) : RepairMessage {

    /**
     * Kept out of the constructor so callers cannot pass another type; kotlinx.serialization skips
     * it on encode when encodeDefaults is off.
     */
    override val msgType: String = "repair.response"
}
