/*
 * Holds the typed note and a done flag locally. The Capture button is enabled once the text is not
 * blank; it calls the callback and then shows a confirmation.
 */
package jp.talvoza.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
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

/** Last step: write a first short note. Capture calls [onCaptured] and then shows it is done. */
@Composable
fun FirstCaptureStep(onCaptured: () -> Unit) {
    // Both values are remembered only while this step stays in composition.
    var text by remember { mutableStateOf("") }
    var done by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("First capture", fontSize = 15.sp)
        Text("Write a short first note.", fontSize = 12.sp)
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.padding(vertical = 8.dp),
            label = { Text("First note") },
        )
        // onCaptured takes no arguments, so the typed text is not handed to the caller, and each
        // further press calls it again.
        TextButton(
            onClick = {
                onCaptured()
                done = true
            },
            enabled = text.isNotBlank(),
        ) { Text("Capture") }
        // done is never reset here, so clearing or changing the text keeps the message on screen.
        if (done) Text("Captured — you're all set.", fontSize = 12.sp)
    }
}
