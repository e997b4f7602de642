/*
 * Immutable config state whose properties all default to empty or zero when omitted.
 */
package jp.talvoza.ui.runtime

data class ConfigSnapshot(
    val configDir: String = "",
    val fields: List<UiConfigField> = emptyList(),
    val lastSavedAtMs: Long = 0L,
)
