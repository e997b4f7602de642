/*
 * Holds one labelled data point with numeric x and y coordinates.
 */
package jp.talvoza.ui.chart

data class UiChartPoint(
    val label: String,
    val x: Double,
    val y: Double,
)
