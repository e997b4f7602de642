/*
 * Peer id as a distinct type, equal by its string.
 */
package jp.talvoza.domain.identity

data class PeerId(val value: String)
