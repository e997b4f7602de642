/*
 * Holds one note as an id, a title and body text.
 */
package jp.talvoza.ui.notes

data class NoteEntry(
    val id: String,
    val title: String,
    val body: String,
)
