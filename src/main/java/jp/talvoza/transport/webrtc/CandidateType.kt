/*
 * The three candidate kinds, with base scores from host (highest) to relay (lowest).
 */
package jp.talvoza.transport.webrtc

enum class CandidateType {
    HOST,
    SRFLX,
    RELAY,
}
