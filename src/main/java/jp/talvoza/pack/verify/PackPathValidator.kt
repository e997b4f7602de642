package jp.talvoza.pack.verify

/**
 * Validates that entry paths in a pack are safe (no path traversal, absolute paths, etc.).
 */
object PackPathValidator {

    /**
     * Patterns match anywhere in the path, so a name like "a~b" is rejected too. Each matching
     * pattern adds its own reason.
     */
    private val disallowedPatterns = listOf(
        Regex("""\.\.(/|\\)"""),     // path traversal
        Regex("""(^|/|\\)\.\.$"""),   // path traversal by a trailing or bare ".."
        Regex("""^/"""),             // absolute path
        Regex("""^(\\|[A-Za-z]:)"""),  // absolute path: leading backslash or drive letter
        Regex("""~"""),              // home directory reference
        Regex("""[<>"|?*]"""),       // filesystem-unsafe characters
    )

    fun validate(paths: List<String>): PathValidationResult {
        val errors = mutableListOf<String>()
        val validPaths = mutableListOf<String>()

        // Every path is checked against all rules, so one message may list several reasons. Valid
        // paths keep their input order.
        for (path in paths) {
            val violationReasons = mutableListOf<String>()

            for (pattern in disallowedPatterns) {
                if (pattern.containsMatchIn(path)) {
                    violationReasons += "contains disallowed pattern: ${pattern.pattern}"
                }
            }

            // Empty or whitespace-only paths match no pattern, so they need this separate check.
            if (path.isBlank()) {
                violationReasons += "path is blank"
            }

            if (path.startsWith("/")) {
                violationReasons += "absolute path not allowed"
            }

            if (violationReasons.isEmpty()) {
                validPaths += path
            } else {
                errors += "Path '$path' ${violationReasons.joinToString("; ")}"
            }
        }

        return PathValidationResult(
            pass = errors.isEmpty(),
            errors = errors,
            validPaths = validPaths,
        )
    }
}
