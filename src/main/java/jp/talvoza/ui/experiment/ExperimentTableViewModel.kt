package jp.talvoza.ui.experiment

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Experiment table state held in Compose snapshot state. A plain `class`, not an Android
 * `ViewModel`. Formula cells (starting with `=`) are resolved through a [FormulaSheet] built
 * from the current cells.
 */
class ExperimentTableViewModel {
    var columns by mutableStateOf(
        listOf(
            ExperimentColumnUi("trial", numeric = false),
            ExperimentColumnUi("temp", numeric = true),
            ExperimentColumnUi("yield", numeric = true),
        ),
    )
        private set

    var rows by mutableStateOf(
        listOf(
            ExperimentRowUi("r1", mapOf("trial" to "A", "temp" to "21.0", "yield" to "0.62")),
            ExperimentRowUi("r2", mapOf("trial" to "B", "temp" to "22.5", "yield" to "0.71")),
        ),
    )
        private set

    fun updateCell(rowId: String, column: String, value: String) {
        // An unknown rowId leaves every row as it was. A column not in columns is still stored in
        // cells.
        rows = rows.map { row ->
            if (row.id != rowId) {
                row
            } else {
                row.copy(cells = row.cells + (column to value))
            }
        }
    }

    /** Appends a row with an empty cell for every column and returns the new row's id. */
    fun addRow(): String {
        // Ids come from the row count, so two existing rows give "r3".
        val newId = "r${rows.size + 1}"
        rows = rows + ExperimentRowUi(newId, columns.associate { it.name to "" })
        return newId
    }

    /** Builds the `List<List<String>>` grid [FormulaSheet] expects from the current table cells. */
    fun formulaGrid(): List<List<String>> = rows.map { row -> columns.map { row.cells[it.name] ?: "" } }

    fun formulaSheet(): FormulaSheet = FormulaSheet(formulaGrid())

    /** Resolves a column's per-row numeric values, following `'='` formula cells through the [FormulaSheet]. */
    fun numericColumn(name: String): List<Double> {
        val columnIndex = columns.indexOfFirst { it.name == name }
        // An unknown column yields an empty list, so mean returns null.
        if (columnIndex < 0) return emptyList()
        val sheet = formulaSheet()
        // Blank or non-numeric cells, and formulas not resolving to a number, are dropped. The
        // result can be shorter than rows, with indices no longer matching rows.
        return rows.mapIndexedNotNull { rowIndex, row ->
            val raw = row.cells[name].orEmpty()
            // Row and column indices line up with the sheet because formulaGrid uses the same rows
            // and columns order.
            if (raw.trim().startsWith("=")) {
                (sheet.valueAt(FormulaRef(columnIndex, rowIndex)) as? FormulaValue.Num)?.value
            } else {
                raw.toDoubleOrNull()
            }
        }
    }

    /**
     * Null when no value is numeric; 0.62 and 0.71 give 0.665.
     */
    fun mean(name: String): Double? = numericColumn(name).takeIf { it.isNotEmpty() }?.let { it.sum() / it.size }
}
