/*
 * Computes a CID by streaming the bytes through a SHA-256 hashing sink that discards the data and
 * keeps only the digest.
 */
package jp.talvoza.contentstore

import okio.Buffer
import okio.HashingSink
import okio.blackholeSink

/**
 * CID の算出責務を 1 箇所に集約する。
 * sha256 をブラックホール sink に流してダイジェストを得る。
 */
object ContentAddresser {
    fun cidOf(bytes: ByteArray): Cid {
        val source = Buffer().apply { write(bytes) }
        val sink = HashingSink.sha256(blackholeSink())
        source.readAll(sink)
        return Cid.fromSha256(sink.hash.toByteArray())
    }
}
