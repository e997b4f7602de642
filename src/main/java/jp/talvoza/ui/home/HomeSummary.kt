/*
 * Immutable snapshot of home-screen counts that HomeViewModel publishes on each refresh.
 */
package jp.talvoza.ui.home

data class HomeSummary(
    val activityCount: Int,
    val noteCount: Int,
    val taskOpen: Int,
)
