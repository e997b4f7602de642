/*
 * Exposes config as observable snapshots and takes numeric edits addressed by field key.
 */
package jp.talvoza.ui.runtime

import kotlinx.coroutines.flow.StateFlow

interface ConfigRuntime {
    val config: StateFlow<ConfigSnapshot>

    fun update(fieldKey: String, value: Double)
}
