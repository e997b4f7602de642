/*
 * Resolves cell text from a row-major grid into typed values on demand: valueAt parses literals or
 * hands formulas to FormulaEvaluator, which can call back into valueAt for referenced cells.
 * Results are memoised per reference, and an in-progress set catches re-entry.
 */
package jp.talvoza.ui.experiment

import kotlin.math.abs

/**
 * スプレッドシートの各セルにメモ化された値を保持する。数式セル（`=` で始まる）は評価器で計算し、
 * 循環参照は `#CYCLE!` を返して停止する。
 */
class FormulaSheet(private val cells: List<List<String>>) {
    private val cache = HashMap<FormulaRef, FormulaValue>()
    private val visiting = HashSet<FormulaRef>()

    fun textAt(ref: FormulaRef): String? = cells.getOrNull(ref.row)?.getOrNull(ref.column)

    fun contains(ref: FormulaRef): Boolean = textAt(ref) != null

    fun valueAt(ref: FormulaRef): FormulaValue {
        cache[ref]?.let { return it }
        // Re-entering a cell that is still being evaluated signals a reference loop, so it returns
        // the cycle error.
        if (!visiting.add(ref)) return FormulaValue.Err(FormulaEvaluator.ERR_CYCLE)
        val raw = textAt(ref).orEmpty().trim()
        val value = when {
            raw.startsWith("=") -> FormulaEvaluator.evaluate(raw.substring(1), this)
            raw.isEmpty() -> FormulaValue.Empty
            else -> raw.toDoubleOrNull()?.let { FormulaValue.Num(it) } ?: FormulaValue.Str(raw)
        }
        // Removing the reference before caching keeps visiting limited to the current evaluation
        // chain.
        visiting.remove(ref)
        cache[ref] = value
        return value
    }

    fun display(row: Int, column: Int): String {
        val raw = textAt(FormulaRef(column = column, row = row)) ?: return ""
        return if (raw.trim().startsWith("=")) format(valueAt(FormulaRef(column = column, row = row))) else raw
    }

    fun format(value: FormulaValue): String = when (value) {
        is FormulaValue.Num -> formatNumber(value.value)
        is FormulaValue.Str -> value.value
        is FormulaValue.Err -> value.code
        FormulaValue.Empty -> ""
    }

    // 整数値は小数点なしで表示する
    private fun formatNumber(value: Double): String = when {
        // For example, 3.0 prints as 3, while values of 1e15 or more keep Double's own text.
        abs(value) < 1e15 && value.rem(1.0) == 0.0 -> value.toLong().toString()
        else -> value.toString()
    }
}
