package jp.talvoza.ui.experiment

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows a preview line for the GuiLisp expression, based only on the syntax check result.
 */
@Composable
fun GuiLispLivePreview(
    code: String,
    modifier: Modifier = Modifier
) {
    val error = GuiLispSyntaxChecker.check(code)
    // The error is checked before blankness, so "—" appears only for blank code the checker
    // accepts. Blank code it rejects shows the fix-syntax message.
    val preview = if (error != null) {
        "— fix syntax to see preview —"
    } else if (code.isBlank()) {
        "—"
    } else {
        "expr ok: $code"
    }
    Text(
        text = preview,
        modifier = modifier.padding(vertical = 2.dp),
        fontSize = 12.sp
    )
}
