/*
 * Holds slide identifiers as an ordered list of strings under a card identifier.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

data class PresentationCard(
    override val id: CardId,
    val slideIds: List<String>
) : TalvoZaCard
