/*
 * Names the four chart kinds a UiChartSpec can request.
 */
package jp.talvoza.ui.chart

enum class UiChartKind { BAR, LINE, SCATTER, PIE }
