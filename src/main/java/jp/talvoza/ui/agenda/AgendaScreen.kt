/*
 * Shows the agenda as a heading above either an empty-state message or a scrolling list of items
 * read from the view model, where each row pairs a checkbox with the item's title and scheduled
 * time. By default the view model is remembered keyed on the store, so a different store gets a
 * new view model.
 */
package jp.talvoza.ui.agenda

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.EmptyContent
import jp.talvoza.ui.store.TalvoZaAppStore

/** Agenda screen with toggleable checkboxes. */
@Composable
fun AgendaScreen(
    store: TalvoZaAppStore = remember { TalvoZaAppStore() },
    viewModel: AgendaViewModel = remember(store) { AgendaViewModel(store) },
) {
    Column(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Text("Agenda", fontSize = 17.sp)
        if (viewModel.items.isEmpty()) {
            EmptyContent("Nothing scheduled")
        } else {
            LazyColumn {
                // Rows are keyed by id, so ids must be unique within the list.
                items(viewModel.items, key = { it.id }) { item ->
                    Row(
                        modifier = Modifier.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The new checked value is ignored: the click asks the view model to flip
                        // the item by id, and the box shows only what item.done holds.
                        Checkbox(
                            checked = item.done,
                            onCheckedChange = { viewModel.toggleDone(item.id) },
                        )
                        Column {
                            Text(item.title, fontSize = 14.sp)
                            // The time is shown in its toString form, with no formatting.
                            Text(item.scheduledAt.toString(), fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}
