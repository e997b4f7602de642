/*
 * Defines the closed card family: every variant exposes a CardId, and all implementations must sit
 * in this module and package, so a when over cards can be exhaustive.
 */
package jp.talvoza.domain.card

import jp.talvoza.domain.identity.CardId

sealed interface TalvoZaCard {
    val id: CardId
}
