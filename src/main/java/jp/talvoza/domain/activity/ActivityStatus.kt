/*
 * Lifecycle states: new metadata starts ACTIVE, and archiveActivity sets ARCHIVED.
 */
package jp.talvoza.domain.activity

enum class ActivityStatus {
    ACTIVE,
    ARCHIVED,
    COMPLETED
}
