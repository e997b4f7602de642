package jp.talvoza.ui.experiment

/**
 * Completion source for the GUI Lisp prompt: the builtin symbols plus the
 * `demos` builtin and the names of the demos the sandbox understands.
 */
object GuiLispAutocomplete {
    val builtinSymbols =
        listOf(
            "+", "-", "*", "/", "=", "<", ">", "<=", ">=",
            "car", "cdr", "cons", "list", "length", "map", "filter", "reduce",
            "sum", "avg", "min", "max", "count", "median", "stdev",
            "column", "get-cell", "bar-chart", "line-chart", "scatter-chart",
            "if", "cond", "let", "defun", "and", "or",
        )

    val demoSymbols = listOf("demos") + GuiLispDemos.all.map { it.name }

    /**
     * Symbols worth suggesting for [prefix]: ones that start with the identifier
     * currently being typed (its trailing alphanumeric/hyphen run), excluding an
     * exact match. Blank input and a token shorter than two characters yield
     * nothing. Capped at eight entries.
     */
    fun suggestions(prefix: String): List<String> {
        if (prefix.isBlank()) return emptyList()
        // Takes the trailing identifier, so "(map (fil" gives "fil". Operators like "<=" are never
        // suggested, since the token holds only letters, digits and hyphens.
        val token = prefix.takeLastWhile { it.isLetterOrDigit() || it == '-' }
        if (token.length < 2) return emptyList()
        // Builtins come first, so they fill the eight slots before any demo name.
        return (builtinSymbols + demoSymbols)
            .filter { it.startsWith(token) && it != token }
            .take(8)
    }
}
