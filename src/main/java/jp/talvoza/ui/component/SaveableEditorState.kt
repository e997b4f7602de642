/*
 * Holds editable text as Compose state with bounded undo and redo history. Each edit pushes the
 * old text onto the undo stack and clears the redo stack. Undo and redo move the current text
 * across to the opposite stack, so together the two stacks never hold more than 100 entries.
 */
package jp.talvoza.ui.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.collections.ArrayDeque

/** Undo/redo editor buffer, bounded to [capacity] snapshots. */
class SaveableEditorState(initialText: String = "") {
    private val undoStack = ArrayDeque<String>()
    private val redoStack = ArrayDeque<String>()
    var text: String by mutableStateOf(initialText)
        private set

    /** Records a new edit; ignores no-op writes. */
    fun edit(newText: String) {
        if (newText == text) return
        undoStack.addLast(text)
        // Drops the oldest snapshot once the limit is passed. For example, after 101 edits only
        // the latest 100 prior texts can be restored.
        if (undoStack.size > capacity) undoStack.removeFirst()
        // A fresh edit forks history, so any redo entries no longer follow from the current text.
        redoStack.clear()
        text = newText
    }

    fun undo(): Boolean {
        // An empty stack leaves the text untouched and reports false.
        val previous = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(text)
        text = previous
        return true
    }

    fun redo(): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(text)
        text = next
        return true
    }

    fun canUndo(): Boolean = undoStack.isNotEmpty()
    fun canRedo(): Boolean = redoStack.isNotEmpty()

    companion object {
        private const val capacity = 100
    }
}
