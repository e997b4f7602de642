package jp.talvoza.ui.experiment

import jp.talvoza.ui.chart.UiChartKind
import jp.talvoza.ui.chart.UiChartPoint

/**
 * A named demo dataset for the GUI Lisp experiment: a function producing
 * [UiChartPoint]s over a number of samples, plus the chart kind it reads best as
 * and its default sample count.
 */
data class GuiLispDemo(
    val name: String,
    val label: String,
    val samples: Int,
    val kind: UiChartKind,
    val generate: (samples: Int) -> List<UiChartPoint>,
)
