/*
 * Pairs a card identifier with free-form conclusion text as one TalvoZaCard variant.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

data class ConclusionCard(
    override val id: CardId,
    val conclusionText: String
) : TalvoZaCard
