/*
 * Content id; two instances are equal when their strings match.
 */
package jp.talvoza.domain.identity

data class ContentId(val value: String)
