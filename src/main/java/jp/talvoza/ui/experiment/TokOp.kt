/*
 * Holds an operator or punctuation character; the parser compares it against + - * / ( ) and
 * comma.
 */
package jp.talvoza.ui.experiment

internal data class TokOp(val op: Char) : FormulaToken
