package jp.talvoza.ui.experiment

/**
 * A run of letters with no digits; parsePrimary treats it as a function name before '('.
 */
internal data class TokName(val name: String) : FormulaToken
