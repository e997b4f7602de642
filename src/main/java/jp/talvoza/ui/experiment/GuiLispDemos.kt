package jp.talvoza.ui.experiment

import jp.talvoza.ui.chart.UiChartKind
import jp.talvoza.ui.chart.UiChartPoint
import jp.talvoza.ui.chart.UiChartSeries
import jp.talvoza.ui.chart.UiChartSpec
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Built-in demo datasets for the GUI Lisp experiment. A `(demos name)`
 * expression names one of them and expands to a chart expression over its
 * series.
 */
object GuiLispDemos {
    private const val DEFAULT_SAMPLES = 64

    /**
     * List order sets the order of names and of demo suggestions. Names must be unique, because
     * find returns the first match.
     */
    val all: List<GuiLispDemo> =
        listOf(
            GuiLispDemo("sine-wave", "Sine wave", DEFAULT_SAMPLES, UiChartKind.LINE) { samples ->
                linspace(samples, 0.0, 4 * PI).mapIndexed { index, x ->
                    UiChartPoint(index.toString(), x, sin(x))
                }
            },
            GuiLispDemo("cosine", "Cosine", DEFAULT_SAMPLES, UiChartKind.LINE) { samples ->
                linspace(samples, 0.0, 2 * PI).mapIndexed { index, x ->
                    UiChartPoint(index.toString(), x, cos(x))
                }
            },
            GuiLispDemo("noise", "Noise", DEFAULT_SAMPLES, UiChartKind.LINE) { samples ->
                val random = Random(NOISE_SEED)
                (0 until samples.coerceAtLeast(2)).map { index ->
                    UiChartPoint(index.toString(), index.toDouble(), random.nextDouble(-1.0, 1.0))
                }
            },
            GuiLispDemo("plasma", "Plasma", DEFAULT_SAMPLES, UiChartKind.LINE) { samples ->
                linspace(samples, 0.0, 1.0).mapIndexed { index, x ->
                    UiChartPoint(
                        index.toString(),
                        x,
                        0.55 * sin(2 * PI * x) + 0.3 * sin(4 * PI * x + 1.3) + 0.15 * sin(6 * PI * x + 2.7),
                    )
                }
            },
            GuiLispDemo("mandel", "Mandel", DEFAULT_SAMPLES, UiChartKind.LINE) { samples ->
                linspace(samples, -2.2, 0.8).mapIndexed { index, x ->
                    UiChartPoint(index.toString(), x, mandelbrotEscape(x).toDouble())
                }
            },
            GuiLispDemo("heart", "Heart", DEFAULT_SAMPLES, UiChartKind.SCATTER) { samples ->
                linspace(samples, 0.0, 2 * PI).mapIndexed { index, t ->
                    val x = 16 * sin(t) * sin(t) * sin(t)
                    val y = 13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)
                    UiChartPoint(index.toString(), x, y)
                }
            },
        )

    val names: List<String> = all.map { it.name }

    fun find(name: String): GuiLispDemo? = all.firstOrNull { it.name == name }

    /** The `demos` builtin expression for [name]. */
    fun insertExpression(name: String): String = "(demos $name)"

    /** Series points for a named demo, or empty when it is unknown. */
    fun series(name: String, samples: Int = DEFAULT_SAMPLES): List<UiChartPoint> =
        find(name)?.generate(samples) ?: emptyList()

    /** The demo name when [code] is a `(demos name)` expression for a known demo, else null. */
    fun demoNameIn(code: String): String? {
        val trimmed = code.trim()
        if (!(trimmed.startsWith("(") && trimmed.endsWith(")"))) return null
        // Only the first two words are checked, so "(demos noise 10)" still yields "noise". "()"
        // splits into a single empty word and returns null.
        val parts = trimmed.substring(1, trimmed.length - 1).trim().split(WHITESPACE_REGEX)
        if (parts.firstOrNull() != "demos") return null
        val name = parts.getOrNull(1) ?: return null
        return if (find(name) != null) name else null
    }

    /**
     * Expand a `(demos name)` expression into a chart expression over
     * `(demos-series "name" samples)`, using the demo's recommended chart kind.
     * Null when [code] is not a known demos expression.
     */
    fun expand(code: String): String? {
        val name = demoNameIn(code) ?: return null
        val demo = find(name) ?: return null
        // The when is exhaustive over UiChartKind, so a new kind will not compile until it is
        // mapped here.
        val builtin =
            when (demo.kind) {
                UiChartKind.LINE -> "line-chart"
                UiChartKind.SCATTER -> "scatter-chart"
                UiChartKind.BAR -> "bar-chart"
                UiChartKind.PIE -> "pie-chart"
            }
        // The sample count written into the expansion is always the demo's own default, never a
        // caller's value.
        return "($builtin (demos-series \"${demo.name}\" ${demo.samples}))"
    }

    /** A chart spec rendering the named demo, or null when it is unknown. */
    fun chartSpec(name: String, samples: Int = DEFAULT_SAMPLES): UiChartSpec? {
        val demo = find(name) ?: return null
        return UiChartSpec(
            title = demo.label,
            kind = demo.kind,
            xLabel = if (demo.kind == UiChartKind.SCATTER) "x" else "sample",
            yLabel = "value",
            series = listOf(UiChartSeries(demo.name, demo.generate(samples))),
        )
    }

    private fun linspace(samples: Int, from: Double, to: Double): List<Double> {
        // At least two points keeps count - 1 from being zero. For example, samples 5 over 0..1
        // gives 0, 0.25, 0.5, 0.75 and 1.0.
        val count = samples.coerceAtLeast(2)
        return (0 until count).map { index -> from + (to - from) * index / (count - 1) }
    }

    private fun mandelbrotEscape(real: Double, maxIterations: Int = 40): Int {
        var zr = 0.0
        var zi = 0.0
        var iterations = 0
        // Iterates z = z² + c with c = real + 0.3i and stops once |z|² exceeds 4. Points that
        // never escape return maxIterations.
        while (iterations < maxIterations && zr * zr + zi * zi <= 4.0) {
            val nextZr = zr * zr - zi * zi + real
            zi = 2 * zr * zi + 0.3
            zr = nextZr
            iterations++
        }
        return iterations
    }

    /**
     * A fixed seed restarts the same sequence on every call, so noise with a given sample count
     * always yields identical points.
     */
    private const val NOISE_SEED = 20260829
    private val WHITESPACE_REGEX = Regex("\\s+")
}
