package jp.talvoza.domain.activity

import jp.talvoza.domain.card.TalvoZaCard
import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.domain.task.TalvoZaTask

/**
 * An Activity owns its metadata, its cards and its tasks.
 */
data class TalvoZaActivity(
    val id: ActivityId,
    val title: String,
    val metadata: ActivityMetadata,
    val cards: List<TalvoZaCard> = emptyList(),
    val tasks: List<TalvoZaTask> = emptyList(),
)
