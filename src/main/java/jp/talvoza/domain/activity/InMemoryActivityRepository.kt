/*
 * Stores activities in a LinkedHashMap keyed by id. Every call locks the map, and saving an id
 * that already exists replaces the value in place.
 */
package jp.talvoza.domain.activity

import jp.talvoza.domain.identity.ActivityId

/** [ActivityRepository] kept in memory for the running program, in the order of first save. */
class InMemoryActivityRepository : ActivityRepository {
    private val items = LinkedHashMap<ActivityId, TalvoZaActivity>()

    override suspend fun findById(id: ActivityId): TalvoZaActivity? = synchronized(items) { items[id] }

    override suspend fun save(activity: TalvoZaActivity) {
        synchronized(items) { items[activity.id] = activity }
    }

    override suspend fun delete(id: ActivityId) {
        synchronized(items) { items.remove(id) }
    }

    /**
     * toList copies the values under the lock, so later saves do not change a list the caller
     * already holds.
     */
    override suspend fun findAll(): List<TalvoZaActivity> = synchronized(items) { items.values.toList() }
}
