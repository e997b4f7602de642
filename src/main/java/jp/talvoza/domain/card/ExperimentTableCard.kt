/*
 * Holds table rows, each a map from string keys to string values, under a card identifier.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

data class ExperimentTableCard(
    override val id: CardId,
    val rows: List<Map<String, String>>
) : TalvoZaCard
