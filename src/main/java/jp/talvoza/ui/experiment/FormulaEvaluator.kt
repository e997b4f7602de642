/*
 * Turns one formula string into a value: lex splits it into number, name, reference, range and
 * operator tokens, which a Parser built with the sheet consumes through parseExpression and then
 * expectEnd. A FormulaParseException from lexing or parsing becomes an Err carrying ERR_FORMULA,
 * and other exceptions are not caught.
 */
package jp.talvoza.ui.experiment

/**
 * Evaluates one cell formula string against a [FormulaSheet].
 * Input that fails to parse returns `#ERROR!`.
 */
object FormulaEvaluator {
    fun evaluate(source: String, sheet: FormulaSheet): FormulaValue = try {
        // The whole source is lexed before parsing starts, so a bad character anywhere fails the
        // formula.
        val parser = Parser(lex(source), sheet)
        val value = parser.parseExpression()
        parser.expectEnd()
        value
    } catch (e: FormulaParseException) {
        FormulaValue.Err(ERR_FORMULA)
    }

    const val ERR_CYCLE = "#CYCLE!"
    const val ERR_REF = "#REF!"
    const val ERR_DIV0 = "#DIV0!"
    const val ERR_NAME = "#NAME!"
    const val ERR_FORMULA = "#ERROR!"
}

internal const val RANGE_CELL_LIMIT = 10_000L

internal fun lex(source: String): List<FormulaToken> {
    val tokens = mutableListOf<FormulaToken>()
    var index = 0
    while (index < source.length) {
        val c = source[index]
        when {
            c.isWhitespace() -> index++
            c.isDigit() || (c == '.' && index + 1 < source.length && source[index + 1].isDigit()) -> {
                val start = index
                while (index < source.length && (source[index].isDigit() || source[index] == '.')) index++
                val number = source.substring(start, index).toDoubleOrNull()
                    ?: throw FormulaParseException()
                tokens += TokNumber(number)
            }
            c.isLetter() -> {
                val letterStart = index
                while (index < source.length && source[index].isLetter()) index++
                val letters = source.substring(letterStart, index).uppercase()
                val digitStart = index
                while (index < source.length && source[index].isDigit()) index++
                val digits = source.substring(digitStart, index)
                // Letters with no digits become an uppercased name such as SUM; with digits they
                // form a reference, e.g. "b3" gives FormulaRef(1, 2).
                if (digits.isEmpty()) {
                    tokens += TokName(letters)
                    continue
                }
                val from = FormulaRef(columnIndex(letters), rowNumber(digits))
                // A colon right after a reference starts a range whose end needs both letters and
                // digits, so "A1:B" throws.
                if (index < source.length && source[index] == ':') {
                    index++
                    val endLetterStart = index
                    while (index < source.length && source[index].isLetter()) index++
                    val endLetters = source.substring(endLetterStart, index).uppercase()
                    val endDigitStart = index
                    while (index < source.length && source[index].isDigit()) index++
                    val endDigits = source.substring(endDigitStart, index)
                    if (endLetters.isEmpty() || endDigits.isEmpty()) throw FormulaParseException()
                    tokens += TokRange(from, FormulaRef(columnIndex(endLetters), rowNumber(endDigits)))
                } else {
                    tokens += TokRef(from)
                }
            }
            // Each operator, parenthesis or comma is one token; any other character throws.
            c in "+-*/()," -> {
                tokens += TokOp(c)
                index++
            }
            else -> throw FormulaParseException()
        }
    }
    return tokens
}

/** A1-notation column letters → 0-based index: `A`=0, `B`=1, `Z`=25, `AA`=26. */
private fun columnIndex(letters: String): Int {
    var acc = 0
    // Bijective base 26: "AB" gives 1, then 1*26+2 = 28, and subtracting 1 yields 27.
    for (ch in letters) acc = acc * 26 + (ch - 'A' + 1)
    return acc - 1
}

/** A1-notation 1-based row digits → 0-based index. */
private fun rowNumber(digits: String): Int = (digits.toIntOrNull() ?: throw FormulaParseException()) - 1
