/*
 * Kinds of activity, chosen in createActivity and stored in ActivityMetadata.
 */
package jp.talvoza.domain.activity

enum class ActivityType {
    TASK,
    PROJECT,
    NOTE,
    MEETING,
    MILESTONE
}
