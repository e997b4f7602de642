/*
 * Renders a stateless GuiLisp code field: the caller holds the text, passes it in as code and
 * receives each edit through onCodeChange.
 */
package jp.talvoza.ui.experiment

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-width text field for editing GuiLisp code in a monospace font.
 */
@Composable
fun GuiLispEditor(
    code: String,
    onCodeChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Typed text appears only after the caller passes it back as code; the caller's modifier comes
    // before the full-width and padding settings.
    OutlinedTextField(
        value = code,
        onValueChange = onCodeChange,
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
        label = { Text("GuiLisp") }
    )
}
