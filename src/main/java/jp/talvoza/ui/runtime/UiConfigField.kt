/*
 * Describes one numeric config field with a label and bounds, which this class does not enforce on
 * value.
 */
package jp.talvoza.ui.runtime

data class UiConfigField(
    val key: String,
    val label: String,
    val value: Double,
    val minValue: Double,
    val maxValue: Double,
)
