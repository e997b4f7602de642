package jp.talvoza.ui.experiment

/** A column: a name plus a numeric/text type flag. */
data class ExperimentColumnUi(val name: String, val numeric: Boolean)
