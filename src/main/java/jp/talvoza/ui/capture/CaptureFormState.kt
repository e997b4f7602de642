/*
 * Holds the capture form input; submission is allowed only when every required field (When, What)
 * has non-blank text, with absent keys counted as missing.
 */
package jp.talvoza.ui.capture

import jp.talvoza.domain.identity.CardId

/** キャプチャUIの入力状態: 選択中テンプレート・5W1H入力値・添付カードID。 */
data class CaptureFormState(
    val templateType: String = "Note",
    val fields: Map<FiveW1HField, String> = emptyMap(),
    val attachments: List<CardId> = emptyList(),
) {
    /** 必須（When / What）が未入力のフィールド */
    fun missingRequired(): List<FiveW1HField> =
        FiveW1HField.entries.filter { it.required && (fields[it].isNullOrBlank()) }

    val isSubmittable: Boolean get() = missingRequired().isEmpty()
}
