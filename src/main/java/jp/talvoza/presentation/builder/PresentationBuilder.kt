/*
 * Each method returns a copy of the Presentation with a new slide list; the input presentation is
 * left unchanged.
 */
package jp.talvoza.presentation.builder

import jp.talvoza.presentation.model.Presentation
import jp.talvoza.presentation.model.PresentationSlide

class PresentationBuilder {
    fun build(id: String, title: String, slides: List<PresentationSlide>): Presentation {
        require(slides.isNotEmpty()) { "presentation must have at least one slide" }
        return Presentation(id = id, title = title, slides = slides)
    }

    fun addSlide(presentation: Presentation, slide: PresentationSlide): Presentation {
        return presentation.copy(slides = presentation.slides + slide)
    }

    fun removeSlide(presentation: Presentation, slideId: String): Presentation {
        // Drops every slide with this id. An unknown id gives back an unchanged copy.
        return presentation.copy(slides = presentation.slides.filter { it.id != slideId })
    }

    fun reorderSlides(presentation: Presentation, newOrder: List<String>): Presentation {
        val slideMap = presentation.slides.associateBy { it.id }
        // Ids with no matching slide are skipped here, so only the check below can reject them.
        val reordered = newOrder.mapNotNull { slideMap[it] }
        // With slides a,b,c, the order [a,a,b] still yields three slides but misses c, so the key
        // check rejects it. The order [c,a,b,x] passes, and x is ignored.
        require(reordered.size == presentation.slides.size && slideMap.keys.all { it in newOrder }) { "newOrder must contain all slide ids" }
        return presentation.copy(slides = reordered)
    }
}
