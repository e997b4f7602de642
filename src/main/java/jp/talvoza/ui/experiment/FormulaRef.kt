package jp.talvoza.ui.experiment

/** A1-notation cell reference: `A1` → `FormulaRef(0, 0)`, `AA1` → `FormulaRef(26, 0)`. */
data class FormulaRef(val column: Int, val row: Int)
