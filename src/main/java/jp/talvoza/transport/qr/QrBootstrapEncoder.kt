/*
 * Builds and parses the one-line invite. encode turns the three text fields into base64url so they
 * can hold any characters, and decode reverses each step, returning null for anything malformed.
 */
package jp.talvoza.transport.qr

import java.util.Base64

/**
 * The invite text: `FSMP1.` then the workspace id, the signaling endpoint and the token, each in
 * unpadded base64url, and the expiry in epoch milliseconds, joined by '.', so it is one line that
 * can be pasted.
 */
object QrBootstrapEncoder {
    private const val PREFIX = "FSMP1"

    fun encode(payload: QrBootstrapPayload): String =
        listOf(PREFIX, text(payload.workspaceId), text(payload.signalingEndpoint), text(payload.token), payload.expiresAtMs.toString())
            .joinToString(".")

    /** Null when [text] is not an FSMP1 invite. */
    fun decode(text: String): QrBootstrapPayload? {
        // The base64url alphabet has no '.', so a valid invite always splits into exactly five
        // parts.
        val parts = text.split('.')
        if (parts.size != 5 || parts[0] != PREFIX) return null
        return try {
            QrBootstrapPayload(field(parts[1]), field(parts[2]), field(parts[3]), parts[4].toLong())
        } catch (e: IllegalArgumentException) {
            // Reached for bad base64 and for a non-numeric expiry alike, since
            // NumberFormatException is an IllegalArgumentException.
            null
        }
    }

    private fun text(value: String): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value.encodeToByteArray())

    private fun field(value: String): String = Base64.getUrlDecoder().decode(value).decodeToString()
}
