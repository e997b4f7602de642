/*
 * Renders a home summary screen from a view model built over a store; the view model is remembered
 * per store, so passing a different store builds a new one. Each composition calls refresh first,
 * then reads the greeting, three counts and optional last activity id.
 */
package jp.talvoza.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.store.TalvoZaAppStore

/**
 * ホーム画面。
 *
 * 既定は [TalvoZaAppStore] を remember して使う。
 */
@Composable
@Suppress("FunctionName")
fun HomeScreen(
    store: TalvoZaAppStore = remember { TalvoZaAppStore() },
    viewModel: HomeViewModel = remember(store) { HomeViewModel(store) },
) {
    // コンポジションのたびに要約を更新する。
    viewModel.refresh()
    // Content stacks top to bottom from the top-left corner, inset 12dp on every side.
    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = viewModel.quickGreeting(), fontSize = 20.sp)
        Row(
            modifier = Modifier.padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each card adds 8dp of end padding, so the last card also leaves trailing space.
            StatCard(label = "Activities", count = viewModel.summary.activityCount)
            StatCard(label = "Notes", count = viewModel.summary.noteCount)
            StatCard(label = "Open tasks", count = viewModel.summary.taskOpen)
        }
        // When the id is null this line is left out entirely; otherwise its value property is
        // shown.
        viewModel.lastActivityId?.let {
            Text(text = "Last activity: ${it.value}", fontSize = 12.sp)
        }
        Text(
            text = "Quick actions: capture a note, review today's agenda, open the experiment table.",
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun StatCard(label: String, count: Int) {
    // Shows the label in small text above the count in larger text.
    Card(
        modifier = Modifier.padding(end = 8.dp),
        elevation = 2.dp,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
        ) {
            Text(text = label, fontSize = 12.sp)
            Text(text = count.toString(), fontSize = 22.sp)
        }
    }
}
