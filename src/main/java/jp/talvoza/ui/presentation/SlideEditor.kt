/*
 * Renders a stateless editor column for one slide, with outlined text fields for title and notes
 * and a button for placements, each forwarding to a callback from the caller. No state is kept
 * here, so the caller must pass each changed value back in as title or notes, or typed text will
 * not appear.
 */
package jp.talvoza.ui.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.presentation.model.SlidePlacement

@Composable
fun SlideEditor(title: String, notes: String, placements: List<SlidePlacement>,
                onTitleChange: (String) -> Unit, onNotesChange: (String) -> Unit,
                onCyclePlacement: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(4.dp)) {
        OutlinedTextField(value = title, onValueChange = onTitleChange, label = { Text("title") },
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = notes, onValueChange = onNotesChange, label = { Text("notes") },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        // The click carries no slide id, so the caller's lambda decides which slide to change.
        TextButton(onClick = onCyclePlacement) {
            // Lists every placement by enum name, joined with ", "; the caller does the cycling.
            Text("cycle placement: " + placements.joinToString { it.name }, fontSize = 12.sp)
        }
    }
}
