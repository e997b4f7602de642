package jp.talvoza.ui.notes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import jp.talvoza.ui.component.SaveableEditorState
import jp.talvoza.ui.store.TalvoZaAppStore

/**
 * Notes feature view model: row selection and saving of the edited text.
 */
class NoteEditorViewModel(
    private val store: TalvoZaAppStore = TalvoZaAppStore(),
) {
    val editor = SaveableEditorState()

    /** id of the currently selected row. */
    var selectedId: String? by mutableStateOf(null)

    val notes: List<NoteEntry>
        get() = store.notes

    fun select(id: String) {
        selectedId = id
        // The selection changes even if no row has this id; the editor then keeps its previous
        // text.
        val note = store.notes.firstOrNull { it.id == id } ?: return
        editor.edit(note.body)
    }

    /** Push the editor's current text back to the selected row. */
    fun saveCurrent(): Boolean {
        // False with no selection; otherwise the result of store.updateNote.
        val id = selectedId ?: return false
        return store.updateNote(id, editor.text)
    }

    fun addNote(title: String): String {
        val note = store.addNote(title)
        // Selecting the new row loads its body into the editor.
        select(note.id)
        return note.id
    }
}
