/*
 * Holds a numeric literal, which parsePrimary turns directly into a Num value.
 */
package jp.talvoza.ui.experiment

internal data class TokNumber(val value: Double) : FormulaToken
