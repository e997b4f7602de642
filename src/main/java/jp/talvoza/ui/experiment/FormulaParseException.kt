/*
 * Thrown for malformed formula input; evaluate turns it into ERR_FORMULA.
 */
package jp.talvoza.ui.experiment

internal class FormulaParseException : Exception()
