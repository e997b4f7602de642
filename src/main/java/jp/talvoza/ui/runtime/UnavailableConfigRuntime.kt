package jp.talvoza.ui.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 利用不可な構成ランタイム。
 * 常に既定のスナップショットを返し、update は破棄する。
 */
object UnavailableConfigRuntime : ConfigRuntime {
    /**
     * Stays the default snapshot since update discards values and nothing else emits.
     */
    override val config: StateFlow<ConfigSnapshot> = MutableStateFlow(ConfigSnapshot())
    override fun update(fieldKey: String, value: Double) {
        // 永続化先が無いため破棄
    }
}
