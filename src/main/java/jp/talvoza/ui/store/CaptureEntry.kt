package jp.talvoza.ui.store

import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.domain.identity.CardId
import jp.talvoza.ui.capture.FiveW1HField

/**
 * 入力（捕集）画面で確定した1件のカード。
 */
data class CaptureEntry(
    val id: ActivityId,
    val templateType: String,
    val fields: Map<FiveW1HField, String>,
    val attachments: List<CardId> = emptyList(),
    val capturedAtMs: Long,
)
