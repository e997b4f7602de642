/*
 * Describes one chart: title, kind, axis labels, series, and two optional source fields that
 * default to null.
 */
package jp.talvoza.ui.chart

data class UiChartSpec(
    val title: String,
    val kind: UiChartKind,
    val xLabel: String,
    val yLabel: String,
    val series: List<UiChartSeries>,
    val sourceTable: String? = null,
    val sourceCommit: String? = null,
)
