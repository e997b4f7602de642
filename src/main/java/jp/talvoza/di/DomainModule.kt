/*
 * Koin module that binds each repository interface to an in-memory implementation and wires all
 * four into one coordinator.
 */
package jp.talvoza.di

import jp.talvoza.domain.TalvoZaCoordinator
import jp.talvoza.domain.activity.ActivityRepository
import jp.talvoza.domain.activity.InMemoryActivityRepository
import jp.talvoza.domain.calendar.CalendarRepository
import jp.talvoza.domain.calendar.InMemoryCalendarRepository
import jp.talvoza.domain.task.InMemoryTaskRepository
import jp.talvoza.domain.task.TaskRepository
import jp.talvoza.domain.workspace.InMemoryWorkspaceRepository
import jp.talvoza.domain.workspace.WorkspaceRepository
import org.koin.dsl.module

// The in-memory repositories and the coordinator built on them.
val domainModule = module {
    // single keeps one instance per container, so every consumer of a repository sees the same
    // in-memory data.
    single<WorkspaceRepository> { InMemoryWorkspaceRepository() }
    single<ActivityRepository> { InMemoryActivityRepository() }
    single<TaskRepository> { InMemoryTaskRepository() }
    single<CalendarRepository> { InMemoryCalendarRepository() }
    // Each get() resolves by the constructor parameter's type, and createdAtStart builds the
    // coordinator when Koin starts instead of on first request.
    single(createdAtStart = true) { TalvoZaCoordinator(get(), get(), get(), get()) }
}
