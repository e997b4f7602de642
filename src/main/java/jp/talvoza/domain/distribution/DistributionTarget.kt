/*
 * A recipient peer plus the capability tags a policy may require.
 */
package jp.talvoza.domain.distribution

import jp.talvoza.domain.identity.PeerId

data class DistributionTarget(
    val peerId: PeerId,
    val capabilities: Set<String> = emptySet(),
)
