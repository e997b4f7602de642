/*
 * Creates and edits activities through the repository, treating each TalvoZaActivity as immutable.
 * Every edit loads the activity by id and throws IllegalStateException via error() if it is
 * missing. It then builds a copy with the change and a fresh updatedAt, saves that copy and
 * returns it.
 */
package jp.talvoza.domain.activity

import jp.talvoza.domain.card.TalvoZaCard
import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.domain.identity.CardId
import jp.talvoza.domain.task.TalvoZaTask
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock

class ActivityService(
    private val repository: ActivityRepository
) {

    suspend fun createActivity(title: String, type: ActivityType): TalvoZaActivity {
        // One instant feeds the id and both timestamps, so they match at creation. The sequence
        // number keeps ids apart when two activities are created within the same millisecond.
        val now = Clock.System.now()
        val activity = TalvoZaActivity(
            id = ActivityId("act-${now.toEpochMilliseconds()}-${sequence.incrementAndGet()}"),
            title = title,
            metadata = ActivityMetadata(
                type = type,
                createdAt = now,
                updatedAt = now
            )
        )
        repository.save(activity)
        return activity
    }

    /**
     * Appends the card to the end of the list without checking for an existing card with the same
     * id, so adding it twice stores it twice.
     */
    suspend fun addCard(activityId: ActivityId, card: TalvoZaCard): TalvoZaActivity {
        val activity = repository.findById(activityId)
            ?: error("Activity not found: $activityId")
        val updated = activity.copy(
            cards = activity.cards + card,
            metadata = activity.metadata.copy(updatedAt = Clock.System.now())
        )
        repository.save(updated)
        return updated
    }

    /**
     * Drops every card whose id equals cardId. If none match, the list is unchanged, but updatedAt
     * still advances and the activity is saved again.
     */
    suspend fun removeCard(activityId: ActivityId, cardId: CardId): TalvoZaActivity {
        val activity = repository.findById(activityId)
            ?: error("Activity not found: $activityId")
        val updated = activity.copy(
            cards = activity.cards.filter { it.id != cardId },
            metadata = activity.metadata.copy(updatedAt = Clock.System.now())
        )
        repository.save(updated)
        return updated
    }

    suspend fun addTask(activityId: ActivityId, task: TalvoZaTask): TalvoZaActivity {
        val activity = repository.findById(activityId)
            ?: error("Activity not found: $activityId")
        val updated = activity.copy(
            tasks = activity.tasks + task,
            metadata = activity.metadata.copy(updatedAt = Clock.System.now())
        )
        repository.save(updated)
        return updated
    }

    /**
     * Only status and updatedAt change here; copy carries the title, cards and tasks over as they
     * are.
     */
    suspend fun archiveActivity(activityId: ActivityId): TalvoZaActivity {
        val activity = repository.findById(activityId)
            ?: error("Activity not found: $activityId")
        val updated = activity.copy(
            metadata = activity.metadata.copy(
                status = ActivityStatus.ARCHIVED,
                updatedAt = Clock.System.now()
            )
        )
        repository.save(updated)
        return updated
    }

    private companion object {
        /**
         * Lives in the companion, so all ActivityService instances share it. It starts at zero, so
         * with millis 5000 the first id is "act-5000-1".
         */
        val sequence = AtomicLong()
    }
}
