/*
 * Renders a UiChartSpec as a title, a 220dp Canvas, x and y captions, a legend and, when present,
 * a source-commit badge. The Canvas calls drawChart, which draws grid and axes and then dispatches
 * on spec.kind to the bar, line, scatter or pie routine. Legend and drawing both pick colors from
 * ChartPalette by index modulo its size, so a swatch matches its bar, line, dots or slice. Bar,
 * line and scatter widen the y range to include zero and map values to pixels through
 * ChartScale.linear.
 */
package jp.talvoza.ui.experiment

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import jp.talvoza.ui.chart.UiChartKind
import jp.talvoza.ui.chart.UiChartSpec
import jp.talvoza.ui.component.SourceCommitBadge

/** 描画用の categorical palette。 */
val ChartPalette = listOf(
    Color(0xFF1F77B4),
    Color(0xFFFF7F0E),
    Color(0xFF2CA02C),
    Color(0xFFD62728),
    Color(0xFF9467BD),
    Color(0xFF8C564B),
)

/** Compose Canvas で描く chart renderer。 */
@Composable
fun KoalaChartRenderer(
    spec: UiChartSpec,
    modifier: Modifier = Modifier,
) {
    // Theme colors are read here in composition because the Canvas draw lambda is not composable
    // and cannot read MaterialTheme itself.
    val axisColor = MaterialTheme.colors.onSurface.copy(alpha = 0.7f)
    val gridColor = MaterialTheme.colors.onSurface.copy(alpha = 0.12f)

    Column(modifier.fillMaxWidth().padding(8.dp)) {
        Text(spec.title, style = MaterialTheme.typography.subtitle1)
        Spacer(Modifier.height(8.dp))
        Canvas(Modifier.fillMaxWidth().height(220.dp)) {
            drawChart(spec, axisColor, gridColor)
        }
        Spacer(Modifier.height(4.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(spec.xLabel, style = MaterialTheme.typography.caption)
            Text(spec.yLabel, style = MaterialTheme.typography.caption)
        }
        Spacer(Modifier.height(6.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pie legends list the points of the first series only, matching drawPie, which colors
            // each slice by point index; other kinds list one entry per series.
            if (spec.kind == UiChartKind.PIE) {
                // A missing first series or one with no points gives an empty legend.
                spec.series.firstOrNull()?.points.orEmpty().forEachIndexed { index, point ->
                    LegendEntry(ChartPalette[index % ChartPalette.size], point.label)
                }
            } else {
                spec.series.forEachIndexed { index, series ->
                    LegendEntry(ChartPalette[index % ChartPalette.size], series.name)
                }
            }
        }
        spec.sourceCommit?.let { commit ->
            Spacer(Modifier.height(4.dp))
            SourceCommitBadge(commit)
        }
    }
}

/**
 * One legend item: an 8dp colored circle followed by its caption.
 */
@Composable
private fun LegendEntry(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Surface(modifier = Modifier.size(8.dp), shape = CircleShape, color = color) {}
        // Padding of 2dp on each side gives the spacer a 4dp width, which serves as the gap
        // between swatch and label.
        Spacer(Modifier.padding(2.dp))
        Text(label, style = MaterialTheme.typography.caption)
    }
}

/**
 * Leaves an 8px inset on every side; the draw routines receive these bounds rather than reading
 * size again.
 */
private fun DrawScope.drawChart(spec: UiChartSpec, axisColor: Color, gridColor: Color) {
    // Also true when there are no series at all, so nothing is drawn, not even axes; it also means
    // the later min and max calls see at least one point.
    if (spec.series.all { it.points.isEmpty() }) {
        return
    }

    val left = 8f
    val top = 8f
    val right = size.width - 8f
    val bottom = size.height - 8f
    // The plot height is split into quarters and the three interior lines are drawn; with a height
    // of 216px the lines land at y 58, 108 and 158.
    val gridStep = (bottom - top) / 4f

    for (i in 0 until 3) {
        val y = top + gridStep * (i + 1)
        drawLine(gridColor, Offset(left, y), Offset(right, y), strokeWidth = 1f)
    }
    // Axes are drawn for every kind, pie included.
    drawLine(axisColor, Offset(left, top), Offset(left, bottom), strokeWidth = 2f)
    drawLine(axisColor, Offset(left, bottom), Offset(right, bottom), strokeWidth = 2f)

    when (spec.kind) {
        UiChartKind.PIE -> drawPie(spec, left, top, right, bottom)
        UiChartKind.BAR -> drawBars(spec, left, top, right, bottom)
        UiChartKind.LINE -> drawLines(spec, left, top, right, bottom, axisColor)
        UiChartKind.SCATTER -> drawScatter(spec, left, top, right, bottom)
    }
}

private fun DrawScope.drawBars(spec: UiChartSpec, left: Float, top: Float, right: Float, bottom: Float) {
    val yValues = spec.series.flatMap { series -> series.points.map { it.y } }
    // Zero is forced into the range so bars have a baseline; y values 3 to 9 give a range of 0 to
    // 9.
    val yMin = minOf(0.0, yValues.min())
    val yMax = maxOf(0.0, yValues.max())
    // Points are grouped into slots by their index in the series, not by their x value; the slot
    // count is the longest series.
    val slotCount = maxOf(1, spec.series.maxOf { it.points.size })
    val slotWidth = (right - left) / slotCount
    // Each group fills 70% of its slot, centered; with width 300, three slots and two series,
    // slots are 100 wide, bars 35, and series 1 at point 1 starts at 8 + 100 + 15 + 35 = 158.
    val groupWidth = slotWidth * 0.7f
    val barWidth = groupWidth / maxOf(1, spec.series.size)

    spec.series.forEachIndexed { seriesIndex, series ->
        val color = ChartPalette[seriesIndex % ChartPalette.size]
        series.points.forEachIndexed { pointIndex, point ->
            val slotStart = left + slotWidth * pointIndex + (slotWidth - groupWidth) / 2f
            val barLeft = slotStart + barWidth * seriesIndex
            // The output range goes bottom then top because canvas y grows downward. Bars grow
            // from the zero line, up for positive values and down for negative ones.
            val yValue = ChartScale.linear(point.y, yMin, yMax, bottom, top)
            val yZero = ChartScale.linear(0.0, yMin, yMax, bottom, top)
            // The smaller canvas y is the higher edge, so this works for values above or below
            // zero.
            val yTop = minOf(yValue, yZero)
            val height = maxOf(yValue, yZero) - yTop
            drawRect(
                color = color,
                topLeft = Offset(barLeft, yTop),
                size = androidx.compose.ui.geometry.Size(barWidth, height),
            )
        }
    }
}

private fun DrawScope.drawLines(
    spec: UiChartSpec,
    left: Float,
    top: Float,
    right: Float,
    bottom: Float,
    axisColor: Color,
) {
    // The x and y ranges span every series so all lines share one scale.
    val allPoints = spec.series.flatMap { it.points }
    val xMin = allPoints.minOf { it.x }
    val xMax = allPoints.maxOf { it.x }
    val yMin = minOf(0.0, allPoints.minOf { it.y })
    val yMax = maxOf(0.0, allPoints.maxOf { it.y })

    spec.series.forEachIndexed { seriesIndex, series ->
        val color = ChartPalette[seriesIndex % ChartPalette.size]
        val path = Path()
        // Sorting by x keeps each line moving left to right; the first point starts the path with
        // moveTo, so a single-point series draws no visible segment.
        series.points.sortedBy { it.x }.forEachIndexed { index, point ->
            val cx = ChartScale.linear(point.x, xMin, xMax, left, right)
            val cy = ChartScale.linear(point.y, yMin, yMax, bottom, top)
            if (index == 0) {
                path.moveTo(cx, cy)
            } else {
                path.lineTo(cx, cy)
            }
        }
        drawPath(path, color, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 4f))
    }

    // When every point has the same x, a thin diagonal in the axis color is drawn from top-left to
    // bottom-right of the plot.
    if (xMax - xMin == 0.0) {
        drawLine(axisColor, Offset(left, top), Offset(right, bottom), strokeWidth = 1f)
    }
}

private fun DrawScope.drawScatter(spec: UiChartSpec, left: Float, top: Float, right: Float, bottom: Float) {
    // Uses the same shared ranges as drawLines and draws each point as a 7px dot without sorting.
    val allPoints = spec.series.flatMap { it.points }
    val xMin = allPoints.minOf { it.x }
    val xMax = allPoints.maxOf { it.x }
    val yMin = minOf(0.0, allPoints.minOf { it.y })
    val yMax = maxOf(0.0, allPoints.maxOf { it.y })

    spec.series.forEachIndexed { seriesIndex, series ->
        val color = ChartPalette[seriesIndex % ChartPalette.size]
        series.points.forEach { point ->
            val cx = ChartScale.linear(point.x, xMin, xMax, left, right)
            val cy = ChartScale.linear(point.y, yMin, yMax, bottom, top)
            drawCircle(color, radius = 7f, center = Offset(cx, cy))
        }
    }
}

private fun DrawScope.drawPie(spec: UiChartSpec, left: Float, top: Float, right: Float, bottom: Float) {
    // Only the first series is drawn as a pie.
    val series = spec.series.firstOrNull() ?: return
    if (series.points.isEmpty()) {
        return
    }

    // Negative values are clamped to zero, so they get a zero sweep.
    val values = series.points.map { maxOf(0.0, it.y) }
    val total = values.sum()
    // A zero total would divide by zero in the sweep below.
    if (total <= 0.0) {
        return
    }

    // The pie is a square of the smaller plot side, centered; a 300 by 200 area gives a 200
    // diameter offset 50 from the left.
    val diameter = minOf(right - left, bottom - top)
    val chartLeft = left + (right - left - diameter) / 2f
    val chartTop = top + (bottom - top - diameter) / 2f
    val topLeft = Offset(chartLeft, chartTop)
    val size = androidx.compose.ui.geometry.Size(diameter, diameter)

    // Compose measures arcs clockwise from three o'clock, so -90 starts the first slice at twelve
    // o'clock.
    var startAngle = -90f
    values.forEachIndexed { index, value ->
        val sweep = (value / total * 360.0).toFloat()
        drawArc(
            color = ChartPalette[index % ChartPalette.size],
            startAngle = startAngle,
            sweepAngle = sweep,
            useCenter = true,
            topLeft = topLeft,
            size = size,
        )
        // Each slice starts where the previous one ended.
        startAngle += sweep
    }
}
