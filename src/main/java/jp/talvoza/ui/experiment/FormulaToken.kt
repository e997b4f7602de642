/*
 * Sealed marker type whose implementations must live in this package.
 */
package jp.talvoza.ui.experiment

sealed interface FormulaToken
