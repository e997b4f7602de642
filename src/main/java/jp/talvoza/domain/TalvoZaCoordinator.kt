/*
 * Holds the four repositories and builds services when constructed: workspace and activity
 * services wrap their repositories, while the distribution service takes none.
 */
package jp.talvoza.domain

import jp.talvoza.domain.activity.ActivityRepository
import jp.talvoza.domain.activity.ActivityService
import jp.talvoza.domain.calendar.CalendarRepository
import jp.talvoza.domain.distribution.TalvoZaDistributionService
import jp.talvoza.domain.task.TaskRepository
import jp.talvoza.domain.workspace.WorkspaceRepository
import jp.talvoza.domain.workspace.WorkspaceService

class TalvoZaCoordinator(
    val workspaceRepository: WorkspaceRepository,
    val activityRepository: ActivityRepository,
    val taskRepository: TaskRepository,
    val calendarRepository: CalendarRepository,
) {
    /**
     * Created once per coordinator, these services share its repository instances.
     */
    val workspaceService = WorkspaceService(workspaceRepository)
    val activityService = ActivityService(activityRepository)
    val distributionService = TalvoZaDistributionService()
}
