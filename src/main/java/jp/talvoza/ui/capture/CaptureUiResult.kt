package jp.talvoza.ui.capture

import jp.talvoza.domain.identity.ActivityId

/** 送信結果（ロジック→UI）: 書き出した org 断片のプレビューと、生成された Activity ID。 */
data class CaptureUiResult(
    val orgSnippet: String,
    val templateType: String,
    val activityId: ActivityId? = null,
)
