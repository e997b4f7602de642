/*
 * Holds an editable presentation as Compose state, together with the id of the selected slide, and
 * starts from a two-slide demo. Every edit builds a new Presentation and assigns it to
 * presentation so observers see the change; some edits go through the builder and others copy
 * slides directly. Selection is moved by addSlide and removeSlide but left alone by the other
 * edits.
 */
package jp.talvoza.ui.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.domain.identity.CardId
import jp.talvoza.presentation.builder.PresentationBuilder
import jp.talvoza.presentation.export.PresentationExporter
import jp.talvoza.presentation.model.Presentation
import jp.talvoza.presentation.model.PresentationSlide
import jp.talvoza.presentation.model.SlideItem
import jp.talvoza.presentation.model.SlidePlacement

/** Presentation builder state — the editing ViewModel. */
class PresentationViewModel(private val builder: PresentationBuilder = PresentationBuilder()) {
    /**
     * Only this class's methods can replace it, and its first value comes from demo().
     */
    var presentation by mutableStateOf(demo()); private set
    /**
     * Null if the initial presentation has no slides. The public setter accepts any id, even one
     * not present, and in that case selectedSlide() returns null.
     */
    var selectedSlideId by mutableStateOf(presentation.slides.firstOrNull()?.id)

    fun addSlide(title: String) {
        // The id and card number start from the current count and skip numbers already taken by a
        // slide id: with two slides the new ones are "s3" and "c3".
        val number = generateSequence(presentation.slides.size + 1) { it + 1 }.first { n -> presentation.slides.none { it.id == "s$n" } }
        val slide = PresentationSlide("s$number",
            title.ifBlank { "New Slide" }, listOf(SlideItem(CardId("c$number"), SlidePlacement.FULL)))
        presentation = builder.addSlide(presentation, slide)
        selectedSlideId = slide.id
    }

    fun removeSlide(slideId: String) {
        val remaining = presentation.slides.filterNot { it.id == slideId }
        // Removing the only slide is ignored, so this method never leaves the presentation empty.
        // An unknown id still rewrites presentation with the same slides.
        if (remaining.isEmpty()) return
        presentation = presentation.copy(slides = remaining)
        // A deleted selection falls back to the first remaining slide.
        if (selectedSlideId == slideId) selectedSlideId = remaining.first().id
    }

    fun reorder(newOrder: List<String>) {
        presentation = builder.reorderSlides(presentation, newOrder)
    }

    fun updateTitle(slideId: String, title: String) {
        presentation = presentation.copy(slides = presentation.slides.map {
            if (it.id == slideId) it.copy(title = title) else it
        })
    }

    fun updateNotes(slideId: String, notes: String) {
        presentation = presentation.copy(slides = presentation.slides.map {
            if (it.id == slideId) it.copy(notes = notes) else it
        })
    }

    /**
     * Moves every item on the slide to the next SlidePlacement entry, and the modulo wraps the
     * last entry back to the first.
     */
    fun cyclePlacement(slideId: String) {
        val placements = SlidePlacement.entries
        presentation = presentation.copy(slides = presentation.slides.map { slide ->
            if (slide.id != slideId) slide
            else slide.copy(items = slide.items.map { it.copy(placement = placements[(it.placement.ordinal + 1) % placements.size]) })
        })
    }

    fun selectedSlide(): PresentationSlide? = presentation.slides.find { it.id == selectedSlideId }

    fun exportHtml(): String = PresentationExporter.exportHtml(presentation)

    private fun demo(): Presentation {
        val s1 = PresentationSlide("s1", "Welcome", listOf(SlideItem(CardId("c1"), SlidePlacement.FULL)))
        val s2 = PresentationSlide("s2", "Results", listOf(
            SlideItem(CardId("c2"), SlidePlacement.LEFT_HALF),
            SlideItem(CardId("c3"), SlidePlacement.RIGHT_HALF)))
        return builder.build("demo", "Demo Presentation", listOf(s1, s2))
    }
}
