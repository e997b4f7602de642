/*
 * Groups chunk ids into one unit with a target Waterline and measures how much of the unit has
 * arrived.
 */
package jp.talvoza.fsmp.anchor

import jp.talvoza.domain.identity.ChunkId
import jp.talvoza.fsmp.waterline.Waterline

/** 意味単位：スライド / 表 / グラフ / 見出し / 束材を表すchunk群。 */
data class SemanticUnit(
    val unitId: String,
    val kind: SemanticUnitKind,
    val chunkIds: List<ChunkId>,
    val targetWaterline: Waterline = Waterline.USABLE,
) {
    /** 受信済みchunkの割合 (chunkが無ければ 1.0)。 */
    fun completion(receivedChunkIds: Set<ChunkId>): Double {
        if (chunkIds.isEmpty()) return 1.0
        // Each listed id counts, duplicates included, so 3 of 4 received gives 0.75.
        val hit = chunkIds.count { it in receivedChunkIds }
        return hit.toDouble() / chunkIds.size.toDouble()
    }
}
