/*
 * Exposes distribution status as observable state, with suspending start plus distribution start
 * and stop controls.
 */
package jp.talvoza.ui.runtime

import kotlinx.coroutines.flow.StateFlow

interface DistributionRuntime {
    val snapshot: StateFlow<DistributionSnapshot>

    suspend fun start()
    fun startDistribution()
    fun stop()
}
