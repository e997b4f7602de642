/*
 * Renders a Compose column of outlined text fields, one per FiveW1HField entry in declaration
 * order, reading each value from state.fields and passing every edit to onFieldChange instead of
 * changing state itself. A required field gets " *" after its label. Below the fields,
 * state.missingRequired() decides whether a small error-coloured line names the missing ones.
 */
package jp.talvoza.ui.capture

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dynamic-form section: renders one row per 5W1H field, with the required ones flagged,
 * followed by a notice listing any required fields that are still missing.
 */
@Composable
fun FiveW1HFormSection(
    state: CaptureFormState,
    onFieldChange: (FiveW1HField, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        for (field in FiveW1HField.entries) {
            // A field with no map entry shows as empty text.
            val value = state.fields[field].orEmpty()
            // Only WHAT may wrap onto several lines; every other field stays single-line.
            val singleLine = field != FiveW1HField.WHAT
            OutlinedTextField(
                value = value,
                onValueChange = { onFieldChange(field, it) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                label = { Text(field.label + if (field.required) " *" else "") },
                singleLine = singleLine,
            )
        }
        // Recomputed on each recomposition, so the notice follows the current state.
        val missing = state.missingRequired()
        if (missing.isNotEmpty()) {
            Text(
                text = "missing required: " + missing.joinToString { it.label },
                color = MaterialTheme.colors.error,
                fontSize = 11.sp,
            )
        }
    }
}
