/*
 * Card id as its own type, compared by its string.
 */
package jp.talvoza.domain.identity

data class CardId(val value: String)
