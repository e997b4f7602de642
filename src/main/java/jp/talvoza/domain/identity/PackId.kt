/*
 * Pack id wrapper; data class equality compares the value.
 */
package jp.talvoza.domain.identity

data class PackId(val value: String)
