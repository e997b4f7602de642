/*
 * Renders a three-tab experiment screen over an ExperimentTableViewModel, which holds the table
 * rows, columns and cell edits, while the selected tab and the LISP code text are kept only as
 * local Compose state. The Cells tab draws an editable grid whose cells starting with "=" also
 * show a result read from a formula sheet, plus a row button and the mean of the first numeric
 * column. The Graph tab hands the view model to GraphTab. The LISP tab feeds one code string
 * through demo buttons, an editor, autocomplete, an error hint and a live preview, and adds a
 * chart and an expansion when a demo name is found in the code.
 */
package jp.talvoza.ui.experiment

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab panels: 0 = formula cells, 1 = graph, 2 = Lisp demos and editor.
@Composable
fun ExperimentTableScreen(viewModel: ExperimentTableViewModel = remember { ExperimentTableViewModel() }) {
    // Uses remember rather than rememberSaveable, so the chosen tab goes back to 0 whenever this
    // state is recreated, such as on a configuration change.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.padding(12.dp)) {
        Text("Experiment", fontSize = 17.sp)
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }) { Text("Cells") }
            Tab(selected = tab == 1, onClick = { tab = 1 }) { Text("Graph") }
            Tab(selected = tab == 2, onClick = { tab = 2 }) { Text("LISP") }
        }
        when (tab) {
            0 -> {
                Column(modifier = Modifier.padding(top = 4.dp)) {
                    val rows = viewModel.rows
                    val columns = viewModel.columns
                    // The sheet is rebuilt only when rows or columns compare unequal to their
                    // values at the last composition; otherwise the cached sheet answers every
                    // display call below.
                    val sheet = remember(rows, columns) { viewModel.formulaSheet() }
                    // The indexes r and c give the cell's position in the formula sheet, while the
                    // cell text itself is looked up by column name.
                    viewModel.rows.forEachIndexed { r, row ->
                        Row(modifier = Modifier.padding(vertical = 2.dp)) {
                            viewModel.columns.forEachIndexed { c, col ->
                                Column {
                                    // A row with no entry for this column shows an empty field,
                                    // and each keystroke goes to the view model keyed by row id
                                    // and column name.
                                    OutlinedTextField(
                                        value = row.cells[col.name] ?: "",
                                        onValueChange = { viewModel.updateCell(row.id, col.name, it) },
                                        modifier = Modifier.padding(end = 6.dp).padding(vertical = 1.dp),
                                        textStyle = TextStyle(fontSize = 12.sp),
                                        label = { Text(col.name, fontSize = 10.sp) },
                                    )
                                    // Leading whitespace is ignored, so "  =a1" also counts as a
                                    // formula and gets a result line.
                                    if ((row.cells[col.name] ?: "").trim().startsWith("=")) {
                                        val out = sheet.display(r, c)
                                        // Any result beginning with "#" is drawn in the theme's
                                        // error colour instead of the dimmed surface colour.
                                        val isError = out.startsWith("#")
                                        Text(out, modifier = Modifier.padding(start = 4.dp),
                                            color = if (isError) MaterialTheme.colors.error else MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                                            fontSize = 10.sp)
                                    }
                                }
                            }
                        }
                    }
                    TextButton(onClick = { viewModel.addRow() }) { Text("+ row") }
                    // Only the first numeric column gets a mean line, and none is shown when no
                    // column is numeric.
                    val primary = viewModel.columns.firstOrNull { it.numeric }
                    if (primary != null) {
                        Text("mean(${primary.name}) = ${viewModel.mean(primary.name)}", fontSize = 12.sp)
                    }
                }
            }
            1 -> GraphTab(viewModel)
            2 -> {
                Column(modifier = Modifier.padding(top = 8.dp)) {
                    // This state lives inside the tab-2 branch, so leaving the tab drops it and
                    // coming back restores the default expression.
                    var lispCode by remember { mutableStateOf("""(avg (column "yield"))""") }
                    Text("Insert demo:", fontSize = 11.sp)
                    Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        GuiLispDemos.all.forEach { demo ->
                            TextButton(onClick = { lispCode = GuiLispDemos.insertExpression(demo.name) }) {
                                Text(demo.label, fontSize = 11.sp)
                            }
                        }
                    }
                    GuiLispEditor(lispCode, { lispCode = it })
                    // A suggestion replaces the trailing identifier (letters, digits, '-').
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // For example, with code "(avg (col" and suggestion "column", "col" is
                        // dropped and the result is "(avg (column".
                        GuiLispAutocomplete.suggestions(lispCode).forEach { s ->
                            TextButton(onClick = {
                                lispCode = lispCode.dropLastWhile { it.isLetterOrDigit() || it == '-' } + s
                            }) { Text(s, fontSize = 11.sp) }
                        }
                    }
                    GuiLispErrorHint(lispCode)
                    GuiLispLivePreview(lispCode)
                    val matchedDemoName = GuiLispDemos.demoNameIn(lispCode)
                    if (matchedDemoName != null) {
                        // The chart appears only when the matched demo has a chart spec, but the
                        // expansion text below is shown for every matched demo.
                        val spec = GuiLispDemos.chartSpec(matchedDemoName)
                        if (spec != null) {
                            KoalaChartRenderer(spec)
                        }
                        // A null expansion is shown as empty text.
                        val expanded = GuiLispDemos.expand(lispCode) ?: ""
                        Text(expanded,
                            modifier = Modifier.padding(vertical = 2.dp),
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}
