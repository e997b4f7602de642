/*
 * Lists the three connection paths a peer candidate can take.
 */
package jp.talvoza.fsmp.topology

enum class ConnectionKind { LOCAL_HOST, SRFLX, RELAY_TURN }
