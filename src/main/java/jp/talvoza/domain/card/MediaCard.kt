/*
 * Refers to media through a ContentId, so the card itself holds only identifiers.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId
import jp.talvoza.domain.identity.ContentId

data class MediaCard(
    override val id: CardId,
    val contentId: ContentId
) : TalvoZaCard
