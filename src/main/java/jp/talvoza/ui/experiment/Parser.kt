/*
 * Parses a token list and evaluates it in the same pass, returning values instead of building a
 * tree. The levels follow precedence: parseExpression handles + and -, parseTerm handles * and /,
 * parseUnary handles sign prefixes, and parsePrimary handles numbers, cell refs, function calls
 * and parentheses. All methods share the cursor pos, and only consume moves it forward. Callers
 * must call parseExpression and then expectEnd. Bad syntax throws FormulaParseException, while
 * value problems such as missing cells or division by zero travel onward as FormulaValue.Err.
 */
package jp.talvoza.ui.experiment

import jp.talvoza.ui.experiment.FormulaEvaluator.ERR_DIV0
import jp.talvoza.ui.experiment.FormulaEvaluator.ERR_NAME
import jp.talvoza.ui.experiment.FormulaEvaluator.ERR_REF

/** 再帰下降パーサ兼評価器。 */
internal class Parser(private val tokens: List<FormulaToken>, private val sheet: FormulaSheet) {
    /**
     * Index of the next unread token; reset only by creating a new Parser.
     */
    private var pos = 0

    /**
     * Rejects leftover tokens: for "1 2", parseExpression stops with pos 1 of 2, so this throws.
     */
    fun expectEnd() {
        if (pos != tokens.size) throw FormulaParseException()
    }

    fun parseExpression(): FormulaValue {
        // The loop folds operators to the left, so "1-2-3" is evaluated as (1-2)-3 = -4.
        var node = parseTerm()
        while (true) {
            val op = when {
                peekOp('+') -> '+'
                peekOp('-') -> '-'
                else -> break
            }
            consume()
            val right = parseTerm()
            node = arithmetic(op, node, right)
        }
        return node
    }

    private fun parseTerm(): FormulaValue {
        // This level sits below + and -, so it binds tighter: "1+2*3" gives 1+6 = 7.
        var node = parseUnary()
        while (true) {
            val op = when {
                peekOp('*') -> '*'
                peekOp('/') -> '/'
                else -> break
            }
            consume()
            val right = parseUnary()
            node = arithmetic(op, node, right)
        }
        return node
    }

    private fun parseUnary(): FormulaValue = when {
        // The recursion allows stacked signs, so "--2" evaluates to 2.
        peekOp('-') -> { consume(); negate(parseUnary()) }
        peekOp('+') -> { consume(); parseUnary() }
        else -> parsePrimary()
    }

    private fun parsePrimary(): FormulaValue {
        // consume throws at end of input, so an empty or cut-off formula fails here.
        val token = consume()
        return when (token) {
            is TokNumber -> FormulaValue.Num(token.value)
            is TokRef -> resolveRef(token.ref)
            is TokName -> callFunction(token.name, parseArgs())
            is TokOp -> {
                // '(' 以外の演算子は primary にならない。
                if (token.op != '(') throw FormulaParseException()
                // A parenthesised part starts again at the lowest precedence, so "(1+2)*3" gives
                // 9.
                val node = parseExpression()
                expectOp(')')
                node
            }
            else -> throw FormulaParseException()
        }
    }

    private fun parseArgs(): List<FormulaArg> {
        expectOp('(')
        // "F()" yields an empty list, which SUM turns into 0 and AVG into ERR_DIV0.
        if (peekOp(')')) {
            consume()
            return emptyList()
        }
        val args = ArrayList<FormulaArg>()
        while (true) {
            val token = tokens.getOrNull(pos)
            // A range is accepted only as a whole argument; "SUM(A1:B2+1)" fails because
            // expectOp(')') then meets '+'.
            if (token is TokRange) {
                consume()
                args.add(rangeArg(token))
            } else {
                args.add(ScalarArg(parseExpression()))
            }
            if (peekOp(',')) {
                consume()
                continue
            }
            break
        }
        expectOp(')')
        return args
    }

    /** rect の各セルを行優先で values に。範囲外セルは #REF!。 */
    private fun rangeArg(range: TokRange): FormulaArg {
        // The corners are normalised, so a reversed range covers the same rectangle as the forward
        // one.
        val colStart = minOf(range.from.column, range.to.column)
        val colEnd = maxOf(range.from.column, range.to.column)
        val rowStart = minOf(range.from.row, range.to.row)
        val rowEnd = maxOf(range.from.row, range.to.row)
        // 巨大な矩形でアプリを固めないよう、セル数が多すぎる範囲は #REF!。
        val cells = (colEnd - colStart + 1).toLong() * (rowEnd - rowStart + 1)
        // The product is computed in Long so a huge rectangle cannot overflow Int before the
        // check; an oversized range becomes one Err scalar, which aggregate returns at once.
        if (cells > RANGE_CELL_LIMIT) return ScalarArg(FormulaValue.Err(ERR_REF))
        val values = ArrayList<FormulaValue>()
        // The loop is row-major: a 2x2 rectangle yields (c0,r0), (c1,r0), (c0,r1), (c1,r1).
        for (row in rowStart..rowEnd) {
            for (col in colStart..colEnd) {
                val ref = FormulaRef(col, row)
                values.add(if (sheet.contains(ref)) sheet.valueAt(ref) else FormulaValue.Err(ERR_REF))
            }
        }
        return RangeArg(values)
    }

    private fun resolveRef(ref: FormulaRef): FormulaValue =
        if (sheet.contains(ref)) sheet.valueAt(ref) else FormulaValue.Err(ERR_REF)

    /**
     * Arguments are parsed before the name is checked, so an unknown function with bad argument
     * syntax still throws rather than returning ERR_NAME. On empty input MIN and MAX give 0.0.
     */
    private fun callFunction(rawName: String, args: List<FormulaArg>): FormulaValue =
        when (rawName.uppercase()) {
            "SUM" -> aggregate(args) { nums -> FormulaValue.Num(nums.sum()) }
            "AVG" -> aggregate(args) { nums ->
                if (nums.isEmpty()) FormulaValue.Err(ERR_DIV0)
                else FormulaValue.Num(nums.sum() / nums.size)
            }
            "MIN" -> aggregate(args) { nums -> FormulaValue.Num(nums.minOrNull() ?: 0.0) }
            "MAX" -> aggregate(args) { nums -> FormulaValue.Num(nums.maxOrNull() ?: 0.0) }
            "COUNT" -> countOf(args)
            else -> FormulaValue.Err(ERR_NAME)
        }

    /** Num だけ集め、Err は即返す。範囲内の Empty/Str は飛ばし、単独引数の Str は #REF!。 */
    private fun aggregate(args: List<FormulaArg>, combine: (List<Double>) -> FormulaValue): FormulaValue {
        // The first Err in argument order wins: with one Err and one Num argument, that Err is
        // returned whatever their positions.
        val nums = ArrayList<Double>()
        for (arg in args) {
            when (arg) {
                is RangeArg -> for (v in arg.values) when (v) {
                    is FormulaValue.Num -> nums.add(v.value)
                    is FormulaValue.Err -> return v
                    is FormulaValue.Empty, is FormulaValue.Str -> Unit
                }
                is ScalarArg -> when (val v = arg.value) {
                    is FormulaValue.Num -> nums.add(v.value)
                    is FormulaValue.Err -> return v
                    is FormulaValue.Empty -> Unit
                    // 単独引数の文字列は #REF!
                    is FormulaValue.Str -> return FormulaValue.Err(ERR_REF)
                }
            }
        }
        // combine sees only numbers, so AVG over {2, Empty, 4} gives 6/2 = 3, not 6/3.
        return combine(nums)
    }

    private fun countOf(args: List<FormulaArg>): FormulaValue {
        // Unlike aggregate, a standalone string argument is skipped here, not turned into ERR_REF.
        var n = 0
        for (arg in args) {
            when (arg) {
                is RangeArg -> for (v in arg.values) when (v) {
                    is FormulaValue.Num -> n++
                    is FormulaValue.Err -> return v
                    is FormulaValue.Empty, is FormulaValue.Str -> Unit
                }
                is ScalarArg -> when (val v = arg.value) {
                    is FormulaValue.Num -> n++
                    is FormulaValue.Err -> return v
                    is FormulaValue.Empty, is FormulaValue.Str -> Unit
                }
            }
        }
        return FormulaValue.Num(n.toDouble())
    }

    /** Empty は 0 として扱い、Err はそのまま返し、Str は #REF!。左辺から順に調べる。 */
    private fun arithmetic(op: Char, left: FormulaValue, right: FormulaValue): FormulaValue {
        // The left side is checked first, so when both operands are errors, the left error is
        // returned.
        val lhs = when (left) {
            is FormulaValue.Num -> left.value
            is FormulaValue.Empty -> 0.0
            is FormulaValue.Err -> return left
            is FormulaValue.Str -> return FormulaValue.Err(ERR_REF)
        }
        val rhs = when (right) {
            is FormulaValue.Num -> right.value
            is FormulaValue.Empty -> 0.0
            is FormulaValue.Err -> return right
            is FormulaValue.Str -> return FormulaValue.Err(ERR_REF)
        }
        return when (op) {
            '+' -> FormulaValue.Num(lhs + rhs)
            '-' -> FormulaValue.Num(lhs - rhs)
            '*' -> FormulaValue.Num(lhs * rhs)
            '/' -> if (rhs == 0.0) FormulaValue.Err(ERR_DIV0) else FormulaValue.Num(lhs / rhs)
            else -> throw FormulaParseException()
        }
    }

    // 単項マイナスも四則と同じ値変換規約
    private fun negate(value: FormulaValue): FormulaValue = when (value) {
        is FormulaValue.Num -> FormulaValue.Num(-value.value)
        is FormulaValue.Empty -> FormulaValue.Num(0.0)
        is FormulaValue.Str -> FormulaValue.Err(ERR_REF)
        is FormulaValue.Err -> value
    }

    // トークン列を読む小道具

    private fun peekOp(op: Char): Boolean {
        // Past the end this returns false instead of throwing, so the operator loops stop cleanly.
        val token = tokens.getOrNull(pos) ?: return false
        return token is TokOp && token.op == op
    }

    private fun consume(): FormulaToken {
        val token = tokens.getOrNull(pos) ?: throw FormulaParseException()
        pos++
        return token
    }

    private fun expectOp(op: Char) {
        // The token is consumed before it is checked, so pos has already moved forward when this
        // throws.
        val token = consume()
        if (token !is TokOp || token.op != op) throw FormulaParseException()
    }
}
