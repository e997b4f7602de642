/*
 * One detected problem at a peer, with its time, severity and an optional unit id.
 */
package jp.talvoza.fsmp.anchor

import jp.talvoza.domain.identity.PeerId

data class Boundary(
    val type: BoundaryType,
    val peerId: PeerId,
    val unitId: String? = null,
    val detectedAtMs: Long,
    val severity: Double,
)
