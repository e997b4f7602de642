/*
 * Shows an editor for the runtime's configuration fields, one slider and one Apply button per
 * field. Slider moves go only into a local draft map. Apply passes the shown value to
 * ConfigViewModel.update and then drops that field's draft. Field values, ranges and the header
 * text are all read from the snapshot collected from runtime.config.
 */
package jp.talvoza.ui.config

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Button
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.talvoza.ui.runtime.ConfigRuntime

@Composable
fun ConfigScreen(
    runtime: ConfigRuntime,
    viewModel: ConfigViewModel = remember { ConfigViewModel(runtime) },
) {
    // Recomposes the screen whenever runtime.config emits a new snapshot.
    val snapshot by runtime.config.collectAsState()
    // Drafts are keyed by field key and survive recomposition; a missing key means the field shows
    // its snapshot value.
    val drafts = remember { mutableStateMapOf<String, Double>() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Text("Config (FsmpConfiguration)", fontSize = 17.sp)
        Text("config dir: ${snapshot.configDir}", fontSize = 12.sp)
        Text("saved at: ${snapshot.lastSavedAtMs}", fontSize = 11.sp)

        for (field in snapshot.fields) {
            // A pending draft takes priority over the saved value.
            val current = drafts[field.key] ?: field.value
            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Text("${field.label}: ${formatValue(current)}", fontSize = 12.sp)
                Row(Modifier) {
                    // Dragging changes only the draft, not the view model; the slider's range
                    // comes from the field's own min and max.
                    Slider(
                        value = current.toFloat(),
                        onValueChange = { drafts[field.key] = it.toDouble() },
                        modifier = Modifier.weight(1f),
                        valueRange = field.minValue.toFloat()..field.maxValue.toFloat(),
                    )
                    // Apply sends current, which is the draft if one exists and otherwise the
                    // saved value. Removing the draft afterwards makes the field follow the
                    // snapshot again.
                    Button(
                        onClick = {
                            viewModel.update(field.key, current)
                            drafts.remove(field.key)
                        },
                        modifier = Modifier.width(96.dp).padding(start = 8.dp),
                    ) { Text("Apply") }
                }
            }
        }

        Text(
            "保存でJSONへ書き出し、エンジンへ即時反映(chunk sizeは次回起動で適用)",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 11.sp,
        )
    }
}

// Whole numbers print without decimals; others are rounded to three places.
private fun formatValue(value: Double): String {
    // For example, 2.0 prints "2", while 0.12345 becomes rint(123.45) = 123, then 0.123.
    return if (value == value.toLong().toDouble()) value.toLong().toString() else (Math.rint(value * 1000) / 1000).toString()
}
