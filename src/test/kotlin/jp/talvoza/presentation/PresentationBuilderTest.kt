/*
 * Exercises PresentationBuilder's edits (build, reorder, remove, add), which each return a
 * presentation, and SlideOrderValidator's Valid or Invalid result. Every test starts from a
 * three-slide deck in which each slide holds one full-size card.
 */
package jp.talvoza.presentation

import jp.talvoza.domain.identity.CardId
import jp.talvoza.presentation.builder.PresentationBuilder
import jp.talvoza.presentation.builder.SlideOrderValidator
import jp.talvoza.presentation.builder.SlideOrderValidator.ValidationResult
import jp.talvoza.presentation.model.PresentationSlide
import jp.talvoza.presentation.model.SlideItem
import jp.talvoza.presentation.model.SlidePlacement
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class PresentationBuilderTest {
    private val builder = PresentationBuilder()
    private val validator = SlideOrderValidator()

    /**
     * With withItem = false the slide has an empty item list, which the validator reports as a
     * problem.
     */
    private fun slide(id: String, withItem: Boolean = true) =
        PresentationSlide(id, "Slide $id", if (withItem) listOf(SlideItem(CardId("card-$id"), SlidePlacement.FULL)) else emptyList())

    private val deck = builder.build("p", "Deck", listOf(slide("a"), slide("b"), slide("c")))

    @Test
    fun `reorder then remove gives a valid deck in the new order`() {
        val reordered = builder.reorderSlides(deck, listOf("c", "a", "b"))
        val trimmed = builder.removeSlide(reordered, "a")
        assertEquals(listOf("c", "b"), trimmed.slides.map { it.id })
        assertEquals(trimmed, assertIs<ValidationResult.Valid>(validator.validate(trimmed)).presentation)
    }

    @Test
    fun `reorder refuses an order that does not name every slide`() {
        // Reorder throws unless every current slide id is named exactly once. It throws when an id
        // is missing, when an unknown id takes a real one's place, or when an id repeats.
        assertFailsWith<IllegalArgumentException> { builder.reorderSlides(deck, listOf("c", "a")) }
        assertFailsWith<IllegalArgumentException> { builder.reorderSlides(deck, listOf("c", "a", "zz")) }
        assertFailsWith<IllegalArgumentException> { builder.reorderSlides(deck, listOf("a", "a", "b")) }
        // An unknown id given alongside all the real ids is skipped rather than refused, so the
        // order becomes b, c, a.
        assertEquals(listOf("b", "c", "a"), builder.reorderSlides(deck, listOf("b", "zz", "c", "a")).slides.map { it.id })
        // build refuses an empty slide list, yet removeSlide can still empty a deck, which the
        // validator reports at the empty check below.
        assertFailsWith<IllegalArgumentException> { builder.build("p", "Empty", emptyList()) }
    }

    @Test
    fun `validator lists every problem`() {
        // addSlide accepts a second slide "a" with no items. The validator reports both problems,
        // duplicate id first, in a single Invalid result.
        val bad = builder.addSlide(deck, slide("a", withItem = false))
        assertEquals(
            listOf("duplicate slide id: a", "slide 'a' has no items"),
            assertIs<ValidationResult.Invalid>(validator.validate(bad)).errors,
        )
        // Removing a, b and c in turn leaves a deck with no slides.
        val empty = listOf("a", "b", "c").fold(deck) { p, id -> builder.removeSlide(p, id) }
        assertEquals(
            listOf("presentation must have at least one slide"),
            assertIs<ValidationResult.Invalid>(validator.validate(empty)).errors,
        )
    }
}
