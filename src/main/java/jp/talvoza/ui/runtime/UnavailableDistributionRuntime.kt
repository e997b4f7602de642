/*
 * Implements DistributionRuntime with no deployment target, so every call returns without effect.
 */
package jp.talvoza.ui.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 利用不可な分散配備ランタイム。
 * 起動は no-op・スナップショットは diag 以外既定値とする。
 */
object UnavailableDistributionRuntime : DistributionRuntime {
    /**
     * Nothing in this object writes to the flow, so collectors only ever see this one snapshot.
     */
    override val snapshot: StateFlow<DistributionSnapshot> = MutableStateFlow(
        DistributionSnapshot(
            lastEvent = "stub (19章: 本実装はdesktop)",
        )
    )

    override suspend fun start() {
        // 何もしない
    }

    override fun stop() {
        // 配備先が無いため何もしない
    }

    override fun startDistribution() {
        // 配備先が無いため破棄する
    }
}
