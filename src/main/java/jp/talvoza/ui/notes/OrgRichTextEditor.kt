/*
 * Shows a note editor column: a toolbar row above a full-width text field, all reading and writing
 * one SaveableEditorState. Typing, undo/redo and the two conversion buttons each change the text
 * only through that state, and the field displays state.text, so every source of change works on
 * the same content.
 */
package jp.talvoza.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.component.SaveableEditorState

/**
 * Text editor for a note with undo/redo and buttons that convert the content
 * between org-mode and markdown.
 */
@Composable
fun OrgRichTextEditor(
    state: SaveableEditorState,
    modifier: Modifier = Modifier,
    onContentChanged: (String) -> Unit = {}
) {
    Column(modifier = modifier) {
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            // Each history button is enabled only while the state reports a step available in that
            // direction.
            TextButton(onClick = { state.undo() }, enabled = state.canUndo()) { Text("Undo") }
            TextButton(onClick = { state.redo() }, enabled = state.canRedo()) { Text("Redo") }
            // Conversion rewrites the whole current text in one edit call, the same path a
            // keystroke takes.
            TextButton(onClick = { state.edit(OrgMarkdown.toMarkdown(state.text)) }) { Text("→md") }
            TextButton(onClick = { state.edit(OrgMarkdown.toOrgMode(state.text)) }) { Text("→org") }
        }
        val value = state.text
        // Typed input is passed to state.edit first, then to onContentChanged.
        OutlinedTextField(
            value = value,
            onValueChange = { state.edit(it); onContentChanged(it) },
            modifier = Modifier.fillMaxWidth().padding(4.dp)
        )
        Text(
            "org structure (tables / drawers / planning) is protected — edit via dedicated UI",
            fontSize = 11.sp
        )
    }
}
