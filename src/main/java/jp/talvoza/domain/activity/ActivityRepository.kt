/*
 * Persistence contract for activities keyed by ActivityId, where findById returns null when
 * nothing is stored.
 */
package jp.talvoza.domain.activity

import jp.talvoza.domain.identity.ActivityId

interface ActivityRepository {
    suspend fun findById(id: ActivityId): TalvoZaActivity?
    suspend fun save(activity: TalvoZaActivity)
    suspend fun delete(id: ActivityId)
    suspend fun findAll(): List<TalvoZaActivity>
}
