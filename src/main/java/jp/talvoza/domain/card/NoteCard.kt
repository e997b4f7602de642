/*
 * Keeps plain note text with its card identifier as one card variant.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

data class NoteCard(
    override val id: CardId,
    val contentText: String
) : TalvoZaCard
