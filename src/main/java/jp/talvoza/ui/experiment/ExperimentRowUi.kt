/*
 * One table row: its id and cell text keyed by column name.
 */
package jp.talvoza.ui.experiment

data class ExperimentRowUi(val id: String, val cells: Map<String, String>)
