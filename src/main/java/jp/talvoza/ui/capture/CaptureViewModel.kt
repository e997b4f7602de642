/*
 * Keeps the capture form in Compose state and swaps in a modified copy on each edit so observers
 * recompose. submit checks required fields and stores the capture through the app store. It then
 * builds an org-style preview from the same form and publishes it with the returned activity id in
 * lastResult. reset clears the form but keeps the chosen template type.
 */
package jp.talvoza.ui.capture

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.identity.CardId
import jp.talvoza.ui.store.TalvoZaAppStore

/**
 * 思考キャプチャUIの Presentation Controller。
 *
 * テンプレ選択、5W1H入力（必須は When/What、その他は空欄可）、カード添付を保持する。
 * 送信時に [TalvoZaAppStore.addCapture] を呼び、
 * 書き出した org 断片と activityId を [lastResult] に保持して UI へ返す。
 */
class CaptureViewModel(
    private val store: TalvoZaAppStore = TalvoZaAppStore(),
) {
    var form: CaptureFormState by mutableStateOf(CaptureFormState(templateType = QuickCaptureShortcuts.defaultType()))
        private set

    /** 最新のキャプチャ結果（UI側プレビュー用）。 */
    var lastResult: CaptureUiResult? by mutableStateOf(null)
        private set

    fun selectType(type: String) {
        form = form.copy(templateType = type)
    }

    fun updateField(field: FiveW1HField, value: String) {
        // Map addition replaces any earlier value for the same field.
        form = form.copy(fields = form.fields + (field to value))
    }

    fun attach(cardId: CardId) {
        // Attaching the same card twice keeps both entries.
        form = form.copy(attachments = form.attachments + cardId)
    }

    /** @return 送信成功（必須入力が満たされていれば true）。 */
    fun submit(): Boolean {
        // Incomplete forms return false without touching the store or lastResult.
        if (!form.isSubmittable) return false
        val activityId = store.addCapture(
            form.templateType,
            form.fields,
            form.attachments,
        )
        // 状態から書き出した org 断片（UIプレビュー用）
        val orgSnippet = buildString {
            append("* ").append(form.templateType).append(": ")
                .append(form.fields[FiveW1HField.WHAT].orEmpty().take(40)).append('\n')
            form.fields[FiveW1HField.WHEN]?.takeIf { it.isNotBlank() }?.let {
                append("  SCHEDULED: <").append(it).append(">").append('\n')
            }
            form.fields[FiveW1HField.WHY]?.takeIf { it.isNotBlank() }?.let {
                append("  :WHY: ").append(it).append("  :END:").append('\n')
            }
            if (form.attachments.isNotEmpty()) {
                append("  attachments: ")
                    .append(form.attachments.joinToString { it.value }).append('\n')
            }
        }
        lastResult = CaptureUiResult(orgSnippet, form.templateType, activityId)
        return true
    }

    fun reset() {
        // The positional argument sets templateType, so fields and attachments go back to empty.
        form = CaptureFormState(form.templateType)
        lastResult = null
    }
}
