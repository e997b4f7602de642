/*
 * Holds a single-cell reference, which parsePrimary reads from the sheet or turns into ERR_REF.
 */
package jp.talvoza.ui.experiment

internal data class TokRef(val ref: FormulaRef) : FormulaToken
