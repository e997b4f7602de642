/*
 * Builds one self-contained HTML page for a presentation in a StringBuilder. The page has a head
 * with the title and inline CSS, then one bordered div per slide holding its title, one div per
 * card item and optional notes. Every text taken from the model passes through escapeHtml before
 * it is written.
 */
package jp.talvoza.presentation.export

import jp.talvoza.presentation.model.Presentation
import jp.talvoza.presentation.model.SlidePlacement

/**
 * HTMLエクスポータ
 */
object TalvoZaHtmlExporter {

    fun export(presentation: Presentation): String {
        val sb = StringBuilder()
        sb.appendLine("<!DOCTYPE html>")
        sb.appendLine("<html lang=\"ja\">")
        sb.appendLine("<head><meta charset=\"UTF-8\"><title>${escapeHtml(presentation.title)}</title>")
        sb.appendLine("<style>")
        sb.appendLine("body { font-family: sans-serif; margin: 2em; }")
        // page-break-after starts each slide on a new page when the document is printed.
        sb.appendLine(".slide { border: 1px solid #ccc; margin: 2em 0; padding: 1em; page-break-after: always; }")
        sb.appendLine(".slide-title { font-size: 1.5em; margin-bottom: 0.5em; }")
        sb.appendLine(".item { margin: 0.5em 0; }")
        sb.appendLine("</style></head><body>")
        sb.appendLine("<h1>${escapeHtml(presentation.title)}</h1>")

        for (slide in presentation.slides) {
            sb.appendLine("<div class=\"slide\">")
            sb.appendLine("<div class=\"slide-title\">${escapeHtml(slide.title)}</div>")
            for (item in slide.items) {
                // The when has no else branch, so adding a SlidePlacement constant requires a
                // class mapping here before this compiles.
                val cls = when (item.placement) {
                    SlidePlacement.FULL -> "item item-full"
                    SlidePlacement.LEFT_HALF -> "item item-left"
                    SlidePlacement.RIGHT_HALF -> "item item-right"
                    SlidePlacement.TOP_HALF -> "item item-top"
                    SlidePlacement.BOTTOM_HALF -> "item item-bottom"
                }
                // Each card appears only as its bracketed id, not its content.
                sb.appendLine("<div class=\"$cls\">[Card: ${escapeHtml(item.cardId.value)}]</div>")
            }
            // Notes that are empty or whitespace-only produce no notes div.
            if (slide.notes.isNotBlank()) {
                sb.appendLine("<div class=\"notes\"><em>${escapeHtml(slide.notes)}</em></div>")
            }
            sb.appendLine("</div>")
        }
        sb.appendLine("</body></html>")
        return sb.toString()
    }

    private fun escapeHtml(s: String): String {
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }
}
