/*
 * Stores and fetches byte-array pack containers by pack id.
 */
package jp.talvoza.storage

interface PackStore {
    suspend fun putPack(packId: String, container: ByteArray)
    suspend fun getPack(packId: String): ByteArray?
}
