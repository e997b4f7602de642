/*
 * Draws a note's title as a full-width text row that tells the view model to select that note when
 * clicked.
 */
package jp.talvoza.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of the notes list; a click selects the note, and the selected one is shown in the primary colour. */
@Composable
fun NoteListItem(note: NoteEntry, viewModel: NoteEditorViewModel) {
    // Selection is matched by id, so the highlight follows the note even if the list order
    // changes.
    val selected = note.id == viewModel.selectedId
    // Padding comes after clickable, so the padding is part of the click area.
    Text(
        text = note.title,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { viewModel.select(note.id) }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        color = if (selected) MaterialTheme.colors.primary else MaterialTheme.colors.onSurface,
        fontSize = 14.sp,
    )
}
