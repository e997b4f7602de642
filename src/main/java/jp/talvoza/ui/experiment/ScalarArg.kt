/*
 * Holds one evaluated value passed as a single function argument.
 */
package jp.talvoza.ui.experiment

internal data class ScalarArg(val value: FormulaValue) : FormulaArg
