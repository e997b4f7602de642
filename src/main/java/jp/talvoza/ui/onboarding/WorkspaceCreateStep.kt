/*
 * A stateless step that shows the name it is given and reports each edit through onNameChange.
 */
package jp.talvoza.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** First step: name a new workspace. The field is controlled by the caller. */
@Composable
fun WorkspaceCreateStep(name: String, onNameChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Create a workspace", fontSize = 15.sp)
        Text("Give your workspace a name.", fontSize = 12.sp)
        // The field shows only name, so the caller must store each new value and pass it back, or
        // typing appears to do nothing.
        OutlinedTextField(
            value = name,
            onValueChange = onNameChange,
            modifier = Modifier.padding(vertical = 8.dp),
            label = { Text("Workspace name") },
        )
    }
}
