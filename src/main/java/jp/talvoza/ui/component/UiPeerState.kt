/*
 * The three sync states PeerBadge maps to a label and a colour.
 */
package jp.talvoza.ui.component

enum class UiPeerState { SYNCED, SYNCING, STALE }
