package jp.talvoza.ui.experiment

/** A function argument: a single scalar value or a range. */
internal sealed interface FormulaArg
