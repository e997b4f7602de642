/*
 * Checks a presentation for an empty slide list, repeated slide ids and slides without items. It
 * collects every message rather than stopping at the first one, then returns either Valid with the
 * presentation or Invalid with the messages.
 */
package jp.talvoza.presentation.builder

import jp.talvoza.presentation.model.Presentation

class SlideOrderValidator {
    fun validate(presentation: Presentation): ValidationResult {
        val errors = mutableListOf<String>()
        if (presentation.slides.isEmpty()) {
            errors.add("presentation must have at least one slide")
        }

        val seenIds = mutableSetOf<String>()
        presentation.slides.forEach { slide ->
            if (slide.id in seenIds) {
                errors.add("duplicate slide id: ${slide.id}")
            }
            seenIds.add(slide.id)
            if (slide.items.isEmpty()) {
                errors.add("slide '${slide.id}' has no items")
            }
        }

        return if (errors.isEmpty()) ValidationResult.Valid(presentation)
        else ValidationResult.Invalid(errors)
    }

    sealed class ValidationResult {
        data class Valid(val presentation: Presentation) : ValidationResult()
        data class Invalid(val errors: List<String>) : ValidationResult()
    }
}
