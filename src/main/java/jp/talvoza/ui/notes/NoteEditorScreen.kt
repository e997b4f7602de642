/*
 * Renders the editor for whichever note the view model marks as selected: a title row, then either
 * the shared editor state with a Save button, or a prompt to pick a note. The screen only reads
 * view model state and forwards the save click. Loading a note's body into the editor happens in
 * select, not here.
 */
package jp.talvoza.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.SourceCommitBadge

/**
 * Note editor screen:
 *  - title row with source/commit indicator
 *  - rich text editor region
 *  - save action
 */
@Composable
fun NoteEditorScreen(
    viewModel: NoteEditorViewModel = remember { NoteEditorViewModel() },
) {
    // Recomputed on each recomposition. A null selectedId or an id no longer in the list both give
    // null, which leads to the prompt branch.
    val selectedNote = viewModel.notes.firstOrNull { it.id == viewModel.selectedId }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                selectedNote?.title ?: "No note selected",
                modifier = Modifier.padding(end = 8.dp),
                fontSize = 17.sp,
            )
            SourceCommitBadge(null)
        }

        if (selectedNote != null) {
            OrgRichTextEditor(
                state = viewModel.editor,
            )
            // The Boolean that saveCurrent returns is not used by this button.
            TextButton(onClick = { viewModel.saveCurrent() }) {
                Text("Save")
            }
        } else {
            Text("Select a note from the list first.", fontSize = 13.sp)
        }
    }
}
