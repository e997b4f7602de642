/*
 * Pairs a file path with the hex SHA-256 digest of its bytes.
 */
package jp.talvoza.crypto

data class ManifestEntry(val path: String, val sha256Hex: String)
