/*
 * Holds a fixed list of capture options; defaultType returns the first option's type, and
 * templateFor finds an option by its type.
 */
package jp.talvoza.ui.capture

/** Quick-capture shortcuts offered in the capture menu. */
object QuickCaptureShortcuts {
    /**
     * Order matters: defaultType reads the first entry, here "Note".
     */
    val options: List<QuickCaptureOption> = listOf(
        QuickCaptureOption(type = "Note", label = "Quick note", emojiHint = "memo"),
        QuickCaptureOption(type = "Schedule", label = "Schedule", emojiHint = "calendar"),
        QuickCaptureOption(type = "Todo", label = "Todo", emojiHint = "check"),
        QuickCaptureOption(type = "Experiment", label = "Experiment value", emojiHint = "flask"),
        QuickCaptureOption(type = "Media", label = "Media attachment", emojiHint = "image"),
    )

    /** The first entry is the default. */
    fun defaultType(): String = options.first().type

    /**
     * Exact, case-sensitive match; an unknown type gives null, and the first of any duplicate
     * types wins.
     */
    fun templateFor(type: String): QuickCaptureOption? = options.firstOrNull { it.type == type }
}
