/*
 * Lists the six 5W1H inputs; the required flag decides which ones block submission.
 */
package jp.talvoza.ui.capture

/** 5W1H 入力フィールド（When と What は必須）。 */
enum class FiveW1HField(val required: Boolean, val label: String) {
    WHEN(true, "When"),
    WHERE(false, "Where"),
    WHO(false, "Who"),
    WHAT(true, "What"),
    WHY(false, "Why"),
    HOW(false, "How"),
}
