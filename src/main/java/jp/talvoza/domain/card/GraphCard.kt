/*
 * Stores graph data as a single JSON string alongside its card identifier.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

data class GraphCard(
    override val id: CardId,
    val graphJson: String
) : TalvoZaCard
