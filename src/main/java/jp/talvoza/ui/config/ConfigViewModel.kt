package jp.talvoza.ui.config

import jp.talvoza.ui.runtime.ConfigRuntime
import jp.talvoza.ui.runtime.ConfigSnapshot
import kotlinx.coroutines.flow.StateFlow

/**
 * Backs the config screen. Options are read live from the runtime's config
 * snapshot; [update] hands an edit to the runtime.
 */
class ConfigViewModel(private val runtime: ConfigRuntime) {

    /** Live config snapshot. */
    val state: StateFlow<ConfigSnapshot> = runtime.config

    /** Edit one option. */
    fun update(fieldKey: String, value: Double) {
        // The edit passes through unchecked; state changes only when the runtime publishes a new
        // config snapshot.
        runtime.update(fieldKey, value)
    }
}
