/*
 * Result kinds a cell resolves to: number, text, error code, or empty.
 */
package jp.talvoza.ui.experiment

sealed class FormulaValue {
    data class Num(val value: Double) : FormulaValue()
    data class Str(val value: String) : FormulaValue()
    data class Err(val code: String) : FormulaValue()
    object Empty : FormulaValue()
}
