/*
 * Builds a chart tab from the view model's numeric columns. Each numeric column becomes a named
 * series in a chart spec, which is drawn as a line chart with dot markers, followed by one text
 * line per column with its count and mean. The renderer scales every series against one shared
 * minimum and maximum, so all lines sit on a common vertical axis.
 */
package jp.talvoza.ui.experiment

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun GraphTab(viewModel: ExperimentTableViewModel) {
    // Only columns flagged numeric are charted and summarised; all others are skipped.
    val numericColumns = viewModel.columns.filter { it.numeric }
    val spec = UiChartSpec(
        title = "Experiment overview",
        series = numericColumns.map { column ->
            UiChartSeries(
                name = column.name,
                values = viewModel.numericColumn(column.name),
            )
        }
    )

    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(spec.title, fontSize = 13.sp)
        KoalaChartRenderer(spec)

        numericColumns.forEach { column ->
            Text("${column.name}: n=${viewModel.numericColumn(column.name).size} mean=${viewModel.mean(column.name)}", fontSize = 11.sp)
        }
    }
}

@Composable
fun KoalaChartRenderer(
    spec: UiChartSpec,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .padding(vertical = 8.dp),
        onDraw = remember<DrawScope.() -> Unit>(spec) {
            draw@{
                val values = spec.series.flatMap { it.values }
                if (values.isEmpty()) return@draw

                // Min and max are taken over all series combined, which gives every series the
                // same vertical scale.
                val min = values.min()
                val max = values.max()
                // Fall back to a unit range when all values are (nearly) equal.
                val range = if ((max - min) > 1e-9) max - min else 1.0
                val stroke = Stroke(width = 3f)
                // Colours repeat through index % 3, so a fourth series reuses the first colour.
                val colors = listOf(Color(0xFF3F51B5), Color(0xFF00897B), Color(0xFFE65100))

                spec.series.forEachIndexed { index, series ->
                    if (series.values.isEmpty()) return@forEachIndexed

                    val path = Path()
                    // Dividing by count minus one puts the last point on the right edge. With
                    // width 300 and 4 values the step is 100, giving x = 0, 100, 200, 300. A
                    // single value gives a divisor of 1 and is drawn at x = 0.
                    val widthStep = size.width / (series.values.size.coerceAtLeast(2) - 1).coerceAtLeast(1)
                    series.values.forEachIndexed { i, rawValue ->
                        val x = i * widthStep
                        val normalized = ((rawValue - min) / range).toFloat()
                        // Canvas y grows downward, so the value is flipped: min maps to the bottom
                        // (height) and max to the top (0).
                        val y = size.height * (1f - normalized)
                        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }

                    drawPath(path = path, color = colors[index % colors.size], style = stroke)
                    // The dots use the same position formula, so each one lands on a vertex of the
                    // line.
                    series.values.forEachIndexed { i, rawValue ->
                        val x = i * widthStep
                        val normalized = ((rawValue - min) / range).toFloat()
                        val y = size.height * (1f - normalized)
                        drawCircle(
                            color = colors[index % colors.size],
                            radius = 5f,
                            center = Offset(x, y),
                        )
                    }
                }
            }
        },
    )
}
