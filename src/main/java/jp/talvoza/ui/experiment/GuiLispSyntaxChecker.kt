/*
 * Scans the code once, tracking the nesting depth and whether the scan is inside a string.
 */
package jp.talvoza.ui.experiment

/**
 * Syntax check for GuiLisp code: parentheses must balance and strings must be closed. Returns null
 * when the code is fine (blank code included), else a short message for the user.
 */
object GuiLispSyntaxChecker {
    fun check(code: String): String? {
        var depth = 0
        var inString = false
        var index = 0
        while (index < code.length) {
            val c = code[index]
            when {
                // A backslash inside a string skips the next character, so \" does not end the
                // string.
                inString && c == '\\' -> index++
                c == '"' -> inString = !inString
                inString -> Unit
                // Parentheses inside strings never count. The reported position is 1-based, so for
                // a) the message says at 2.
                c == '(' -> depth++
                c == ')' -> if (--depth < 0) return "unexpected ')' at ${index + 1}"
            }
            index++
        }
        return when {
            inString -> "unterminated string"
            depth > 0 -> "missing ')' ($depth unclosed)"
            else -> null
        }
    }
}
