/*
 * Builds the app's root layout: a fixed-width sidebar of route labels beside a content area that
 * shows the screen for the current route. A sidebar click calls navigation.navigate, and the
 * content area switches on navigation.current, so both columns read the same navigation object.
 * Five screens share the one store instance, two get a field of runtime, and the other four take
 * no arguments.
 */
package jp.talvoza.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.agenda.AgendaScreen
import jp.talvoza.ui.calendar.CalendarScreen
import jp.talvoza.ui.capture.CaptureScreen
import jp.talvoza.ui.config.ConfigScreen
import jp.talvoza.ui.distribution.DistributionScreen
import jp.talvoza.ui.experiment.ExperimentTableScreen
import jp.talvoza.ui.home.HomeScreen
import jp.talvoza.ui.notes.NotesScreen
import jp.talvoza.ui.onboarding.OnboardingScreen
import jp.talvoza.ui.presentation.PresentationBuilderScreen
import jp.talvoza.ui.runtime.TalvoZaRuntime
import jp.talvoza.ui.store.TalvoZaAppStore
import jp.talvoza.ui.workspace.WorkspaceScreen

/**
 * When the caller passes no navigation or store, remember keeps one instance of each across
 * recompositions, so the chosen route and store data persist while this composable stays in
 * composition; runtime falls back to TalvoZaRuntime.UNAVAILABLE.
 */
@Composable
fun TalvoZaApp(
    runtime: TalvoZaRuntime = TalvoZaRuntime.UNAVAILABLE,
    navigation: TalvoZaNavigation = remember { TalvoZaNavigation() },
    store: TalvoZaAppStore = remember { TalvoZaAppStore() },
) {
    TalvoZaTheme {
        // The inner padding from Scaffold goes onto the Row so that neither column is drawn under
        // the scaffold's own slots.
        Scaffold { padding ->
            Row(
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // The sidebar keeps a fixed 160 dp, and the content column's fillMaxSize takes the
                // remaining width.
                Column(modifier = Modifier.fillMaxHeight().width(160.dp)) {
                    Text("kukuri", modifier = Modifier.padding(12.dp), fontSize = 18.sp)
                    // Adds one sidebar entry for each route in TalvoZaRoute.all, labelled with its
                    // id. The current route is shown in the primary colour.
                    TalvoZaRoute.all.forEach { route ->
                        Text(
                            text = route.id,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).clickable { navigation.navigate(route) },
                            color = if (route == navigation.current) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
                            fontSize = 13.sp,
                        )
                    }
                }
                Column(modifier = Modifier.fillMaxSize()) {
                    // Exactly one screen is shown at a time, chosen only by navigation.current.
                    when (navigation.current) {
                        TalvoZaRoute.Onboarding -> OnboardingScreen()
                        TalvoZaRoute.Home -> HomeScreen(store)
                        TalvoZaRoute.Notes -> NotesScreen(store)
                        TalvoZaRoute.Capture -> CaptureScreen(store)
                        TalvoZaRoute.Agenda -> AgendaScreen(store)
                        TalvoZaRoute.Calendar -> CalendarScreen(store)
                        TalvoZaRoute.Experiment -> ExperimentTableScreen()
                        TalvoZaRoute.Presentation -> PresentationBuilderScreen()
                        // Distribution and config receive only their part of runtime, so with the
                        // default they get whatever TalvoZaRuntime.UNAVAILABLE holds.
                        TalvoZaRoute.Distribution -> DistributionScreen(runtime.distribution)
                        TalvoZaRoute.Workspace -> WorkspaceScreen()
                        TalvoZaRoute.Config -> ConfigScreen(runtime.config)
                    }
                }
            }
        }
    }
}
