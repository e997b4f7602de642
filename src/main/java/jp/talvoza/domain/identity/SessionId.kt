/*
 * Session id wrapper, usable as a map key by value.
 */
package jp.talvoza.domain.identity

data class SessionId(val value: String)
