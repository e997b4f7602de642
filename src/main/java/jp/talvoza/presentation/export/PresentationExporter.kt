/*
 * Offers two exports: a full HTML page built by TalvoZaHtmlExporter, and a one-line text summary
 * of a single slide.
 */
package jp.talvoza.presentation.export

import jp.talvoza.presentation.model.Presentation
import jp.talvoza.presentation.model.PresentationSlide

/**
 * プレゼンテーションのエクスポート
 */
object PresentationExporter {
    fun exportHtml(presentation: Presentation): String {
        return TalvoZaHtmlExporter.export(presentation)
    }

    fun exportSlideSummary(slide: PresentationSlide): String {
        // Items join as id@placement, e.g. "c1@FULL, c2@LEFT_HALF".
        val items = slide.items.joinToString(", ") { "${it.cardId.value}@${it.placement.name}" }
        return "${slide.title}: $items"
    }
}
