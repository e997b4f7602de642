package jp.talvoza.ui.capture

/** One entry in the quick-capture shortcut list. */
data class QuickCaptureOption(
    val type: String,
    val label: String,
    val emojiHint: String,      // plain-text icon hint
)
