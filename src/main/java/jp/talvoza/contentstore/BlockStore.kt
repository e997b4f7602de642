/*
 * Keeps content blocks behind suspend calls that store them and look them up by CID.
 */
package jp.talvoza.contentstore

/** ブロックの永続（あるいはメモリ）ストア。 */
interface BlockStore {
    suspend fun put(block: ContentBlock)
    suspend fun get(cid: Cid): ContentBlock?  // 無ければ null
}
