/*
 * Distribution id, kept apart from other string ids by type.
 */
package jp.talvoza.domain.identity

data class DistributionId(val value: String)
