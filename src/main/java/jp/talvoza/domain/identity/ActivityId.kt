/*
 * Activity id as its own type, the key of InMemoryActivityRepository's map.
 */
package jp.talvoza.domain.identity

data class ActivityId(val value: String)
