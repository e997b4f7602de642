/*
 * Groups an ordered list of points under a name and unit.
 */
package jp.talvoza.ui.chart

data class UiChartSeries(
    val name: String,
    val points: List<UiChartPoint>,
    val unit: String = "",
)
