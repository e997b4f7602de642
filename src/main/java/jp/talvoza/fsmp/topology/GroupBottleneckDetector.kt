/*
 * Groups boundaries by peer and reports peers with at least boundaryQuorum boundaries, highest
 * count first.
 */
package jp.talvoza.fsmp.topology

import jp.talvoza.domain.identity.PeerId
import jp.talvoza.fsmp.anchor.Boundary
import jp.talvoza.fsmp.anchor.BoundaryType

/**
 * 「同じ peer が複数境界で詰まるか」だけ見る最小版。
 */
class GroupBottleneckDetector(private val boundaryQuorum: Int = 2) {
    /**
     * boundaryTypes can be smaller than affectedCount because repeated types collapse into one
     * entry.
     */
    data class Bottleneck(
        val peerId: PeerId,
        val boundaryTypes: Set<BoundaryType>,
        val affectedCount: Int
    )

    fun detect(boundaries: List<Boundary>): List<Bottleneck> {
        return boundaries.groupBy { it.peerId }
            .mapNotNull { (peerId, items) ->
                if (items.size < boundaryQuorum) return@mapNotNull null
                Bottleneck(
                    peerId = peerId,
                    boundaryTypes = items.map { it.type }.toSet(),
                    affectedCount = items.size
                )
            }
            .sortedByDescending { it.affectedCount }
    }
}
