package jp.talvoza.ui.experiment

/**
 * UI-only chart specification.
 *
 * 描画エンジン（Vico等）に依存しない、表示に必要な最小のデータだけを持つ。
 */
data class UiChartSpec(
    val title: String,
    val series: List<UiChartSeries>,
)
