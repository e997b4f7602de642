package jp.talvoza.ui.experiment

/** 範囲。関数の引数位置以外に出たら解析エラー。 */
internal data class TokRange(val from: FormulaRef, val to: FormulaRef) : FormulaToken
