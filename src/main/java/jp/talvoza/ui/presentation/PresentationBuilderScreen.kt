/*
 * Puts slide navigation, editing and preview side by side in one row. The left column lists slides
 * by id and adds new ones; the right column edits the selected slide through local drafts and
 * shows the last exported HTML. Reads come from viewModel.presentation on each recomposition,
 * writes go through the view model's methods, and only Save copies the drafts into it.
 */
package jp.talvoza.ui.presentation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Presentation authoring screen.
 *
 * Shows a slide list on the left and, beside it, an editor for the selected
 * slide together with an HTML preview of the exported presentation. Every
 * mutation is delegated to the supplied [PresentationViewModel].
 */
@Composable
fun PresentationBuilderScreen(viewModel: PresentationViewModel = remember { PresentationViewModel() }) {
    // The preview only changes when the button is pressed, so it can fall behind later edits.
    var previewHtml by remember { mutableStateOf("") }

    // The slide column sizes to its content, and the editing pane takes the rest with fillMaxSize.
    Row(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Slide navigator
        Column(modifier = Modifier.padding(end = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Slides", fontSize = 15.sp)
            // Keys must be unique within a LazyColumn, so duplicate slide ids would crash here.
            // The lookup below throws if an id is no longer in the list.
            LazyColumn { items(presentationSlideIds(viewModel), key = { it }) { id ->
                val slide = viewModel.presentation.slides.first { it.id == id }
                // A click only sets selectedSlideId; the editing pane picks the slide up through
                // selectedSlide.
                Text(slide.title, modifier = Modifier.clickable { viewModel.selectedSlideId = id })
            }
            }
            // The default title numbers from the current count, so with 3 slides the new one is
            // "Slide 4".
            TextButton(onClick = { viewModel.addSlide("Slide " + (viewModel.presentation.slides.size + 1)) }) { Text("+") }
        }

        // Main editing pane
        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The presentation title is shown here but cannot be edited on this screen.
            Text(viewModel.presentation.title, fontSize = 17.sp)
            viewModel.selectedSlide()?.let { slide ->
                var title by remember(slide.id) { mutableStateOf(slide.title) }
                // Drafts are keyed on the slide id. Switching slides starts again from the stored
                // values and drops unsaved edits, and a change to the stored title under the same
                // id does not refresh the draft.
                var notes by remember(slide.id) { mutableStateOf(slide.notes) }
                // Placements come from the stored slide, not a draft, and cyclePlacement goes
                // straight to the view model without Save.
                val placements = slide.items.map { it.placement }
                SlideEditor(
                    title = title,
                    notes = notes,
                    placements = placements,
                    onTitleChange = { title = it },
                    onNotesChange = { notes = it },
                    onCyclePlacement = { viewModel.cyclePlacement(slide.id) },
                )
                // The title and notes drafts are written back to the view model together.
                TextButton(onClick = { viewModel.updateTitle(slide.id, title); viewModel.updateNotes(slide.id, notes) }) { Text("Save") }
            }
            // Each click replaces the whole preview with a fresh export of the current
            // presentation.
            TextButton(onClick = { previewHtml = viewModel.exportHtml() }) { Text("Preview HTML") }
            // A blank export hides the preview, just as before the first export.
            if (previewHtml.isNotBlank()) {
                Text("preview:", fontSize = 12.sp)
                HtmlPreview(previewHtml)
            }
        }
    }
}

/**
 * Ids are taken in slide order, which is the order the navigator lists them in.
 */
private fun presentationSlideIds(viewModel: PresentationViewModel): List<String> =
    viewModel.presentation.slides.map { it.id }
