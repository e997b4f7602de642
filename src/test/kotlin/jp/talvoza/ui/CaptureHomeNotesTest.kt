/*
 * Tests for the capture, home, notes and agenda view models, which all read and write one
 * TalvoZaAppStore. JUnit builds a new instance for each test by default, so every test starts from
 * an empty store with fresh activity numbering. Changes made through one view model show up in
 * another only through that shared store; for example, HomeViewModel sees them only after refresh.
 */
package jp.talvoza.ui

import jp.talvoza.domain.identity.ActivityId
import jp.talvoza.ui.agenda.AgendaViewModel
import jp.talvoza.ui.capture.CaptureViewModel
import jp.talvoza.ui.capture.FiveW1HField
import jp.talvoza.ui.home.HomeSummary
import jp.talvoza.ui.home.HomeViewModel
import jp.talvoza.ui.notes.NoteEditorViewModel
import jp.talvoza.ui.notes.OrgMarkdown
import jp.talvoza.ui.store.TalvoZaAppStore
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CaptureHomeNotesTest {
    private val store = TalvoZaAppStore()

    /**
     * Fixes When to one date-time so each test only varies What. Submit needs both When and What.
     */
    private fun capture(what: String): CaptureViewModel = CaptureViewModel(store).apply {
        updateField(FiveW1HField.WHEN, "2026-03-12 10:00")
        updateField(FiveW1HField.WHAT, what)
    }

    @Test
    fun `capture submit needs When and What, then saves act-N with its Org preview`() {
        // A blank What makes submit fail: nothing is stored and lastResult stays null.
        val vm = capture("   ")
        assertFalse(vm.submit())
        assertTrue(store.activities.isEmpty())
        assertNull(vm.lastResult)

        vm.updateField(FiveW1HField.WHAT, "Measure pH")
        vm.updateField(FiveW1HField.WHY, "curiosity")
        assertTrue(vm.submit())
        val entry = store.activities.single()
        assertEquals(ActivityId("act-1"), entry.id)
        assertEquals("Measure pH", entry.fields[FiveW1HField.WHAT])
        val result = vm.lastResult!!
        assertEquals(ActivityId("act-1"), result.activityId)
        // The What text becomes the Org heading, When becomes SCHEDULED, and Why becomes a
        // property line.
        assertEquals(
            "* Note: Measure pH\n  SCHEDULED: <2026-03-12 10:00>\n  :WHY: curiosity  :END:\n",
            result.orgSnippet,
        )
        // Submitting the same fields a second time is not refused as a duplicate. It is stored
        // under the next number, act-2.
        assertTrue(vm.submit())
        assertEquals(ActivityId("act-2"), vm.lastResult!!.activityId)
    }

    @Test
    fun `home summary counts the capture, notes and open agenda items`() {
        val home = HomeViewModel(store)
        capture("Measure pH").submit()
        NoteEditorViewModel(store).addNote("Idea")
        // The agenda starts with three open items, so marking a1 done leaves taskOpen at 2.
        AgendaViewModel(store).toggleDone("a1")
        home.refresh()
        assertEquals(HomeSummary(activityCount = 1, noteCount = 1, taskOpen = 2), home.summary)
        assertEquals(ActivityId("act-1"), home.lastActivityId)
    }

    @Test
    fun `notes add, select and save, while an unknown id keeps the editor and cannot save`() {
        val vm = NoteEditorViewModel(store)
        // An empty title is stored as Untitled, and the new note becomes the selected one.
        val first = vm.addNote("")
        assertEquals("Untitled", vm.notes.single().title)
        assertEquals(first, vm.selectedId)
        vm.editor.edit("first body")
        assertTrue(vm.saveCurrent())
        val second = vm.addNote("Second")
        assertEquals("", vm.editor.text)

        vm.select(first)
        assertEquals("first body", vm.editor.text)
        // An unknown id leaves the editor showing the last note, but it cannot be saved.
        vm.select("missing")
        assertEquals("first body", vm.editor.text)
        assertFalse(vm.saveCurrent())
        assertEquals(listOf("first body", ""), store.notes.map { it.body })
        assertEquals(listOf(first, second), store.notes.map { it.id })
    }

    @Test
    fun `markdown to org keeps bullets as list items, and back`() {
        // A Markdown heading marker becomes an Org star. Dash bullets pass through in both
        // directions.
        val org = OrgMarkdown.toOrgMode("# Plan\n- weigh\n- mix")
        assertEquals("* Plan\n- weigh\n- mix", org)
        assertEquals("# Plan\n- weigh\n- mix", OrgMarkdown.toMarkdown(org))
    }

    @Test
    fun `agenda toggle flips only the matching item and back`() {
        val vm = AgendaViewModel(store)
        vm.toggleDone("a2")
        assertEquals(listOf(false, true, false), vm.items.map { it.done })
        // An unknown id changes nothing, and toggling a2 a second time clears it again.
        vm.toggleDone("unknown")
        vm.toggleDone("a2")
        assertEquals(listOf(false, false, false), vm.items.map { it.done })
    }
}
