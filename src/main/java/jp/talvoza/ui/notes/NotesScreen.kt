/*
 * Shows a notes list beside an editor, with both panes reading and changing the same
 * NoteEditorViewModel.
 */
package jp.talvoza.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.EmptyContent
import jp.talvoza.ui.store.TalvoZaAppStore

/**
 * Defaults survive recomposition, and the view model is keyed on store, so passing a different
 * store builds a new view model.
 */
@Composable
fun NotesScreen(store: TalvoZaAppStore = remember { TalvoZaAppStore() }, viewModel: NoteEditorViewModel = remember(store) { NoteEditorViewModel(store) }) {
    Row(modifier = Modifier.fillMaxSize().padding(12.dp)) {
        Column(Modifier.weight(1f)) {
            Text("Notes", fontSize = 17.sp)
            // Every tap passes the same fixed text.
            TextButton(onClick = { viewModel.addNote("New note") }) { Text("New note") }
            // An empty list shows the placeholder. Otherwise each row is keyed by its note id,
            // which keeps row state tied to its note, so ids must be unique.
            if (viewModel.notes.isEmpty()) EmptyContent("No notes yet — capture your first observation")
            else LazyColumn { items(viewModel.notes, key = { it.id }) { note -> NoteListItem(note, viewModel) } }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) { NoteEditorScreen(viewModel) }
    }
}
