/*
 * Lays out a capture screen whose state lives in a CaptureViewModel. Template chips, the 5W1H form
 * section and the submit button send their events to the view model, and its form state decides
 * which chip is selected and whether the button is enabled. Its lastResult drives the preview at
 * the bottom. The default store and view model are remembered across recompositions, and a new
 * view model is built only when the store changes.
 */
package jp.talvoza.ui.capture

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.FilterChip
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jp.talvoza.ui.store.TalvoZaAppStore

/**
 * Capture screen: template chips, the 5W1H form, a submit button and a preview of the last result.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun CaptureScreen(
    store: TalvoZaAppStore = remember { TalvoZaAppStore() },
    viewModel: CaptureViewModel = remember(store) { CaptureViewModel(store) },
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
    ) {
        Text("Capture", fontSize = 17.sp)
        Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
            // Each chip's selected state comes from the form's templateType, not from the chip
            // itself, so a click only shows up after selectType updates the form.
            QuickCaptureShortcuts.options.forEach { option ->
                FilterChip(
                    selected = viewModel.form.templateType == option.type,
                    onClick = { viewModel.selectType(option.type) },
                    modifier = Modifier.padding(end = 6.dp),
                ) {
                    Text(option.label, fontSize = 12.sp)
                }
            }
        }
        FiveW1HFormSection(state = viewModel.form, onFieldChange = { f, v -> viewModel.updateField(f, v) })

        Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top) {
            // submit() takes no arguments; the view model submits its own form state.
            Button(onClick = { viewModel.submit() }, enabled = viewModel.form.isSubmittable) {
                Text("活動ログに保存して今日の活動ログに戻る")
            }
        }

        // The preview shows only once lastResult is non-null, and the saved id line only when that
        // result carries an activityId.
        viewModel.lastResult?.let { result ->
            Text("org preview:", fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            Text(result.orgSnippet, fontSize = 12.sp)
            result.activityId?.let { id -> Text("saved as ${id.value}", fontSize = 11.sp) }
        }
    }
}
