package jp.talvoza.ui.experiment

/**
 * Linear-scaling helper for chart marks.
 */
object ChartScale {
    /** Linearly map [value] from [fromMin..fromMax] into [toMin..toMax]. Degenerate ranges center at the midpoint. */
    fun linear(value: Double, fromMin: Double, fromMax: Double, toMin: Float, toMax: Float): Float {
        val span = fromMax - fromMin
        if (span == 0.0) return (toMin + toMax) / 2f
        // No clamping: 15 over 0..10 mapped to 0..100 gives 150.
        val ratio = ((value - fromMin) / span).toFloat()
        return toMin + ratio * (toMax - toMin)
    }
}
