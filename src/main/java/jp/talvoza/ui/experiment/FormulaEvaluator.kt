package jp.talvoza.ui.experiment

/**
 * Evaluates one cell formula string against a [FormulaSheet].
 * Input that fails to parse returns `#ERROR!`.
 */
object FormulaEvaluator {
    fun evaluate(source: String, sheet: FormulaSheet): FormulaValue = try {
        // Lexing runs inside the try, so unknown characters also give #ERROR!.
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
