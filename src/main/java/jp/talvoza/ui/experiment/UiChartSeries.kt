package jp.talvoza.ui.experiment

/**
 * チャートの系列名と値。
 */
data class UiChartSeries(val name: String, val values: List<Double>)
