package jp.talvoza.ui.experiment

/** 範囲引数の展開済みセル値(行優先)。 */
internal data class RangeArg(val values: List<FormulaValue>) : FormulaArg
