package jp.talvoza.ui.experiment

import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows the syntax error reported by GuiLispSyntaxChecker, or nothing when the code has none.
 */
@Composable
fun GuiLispErrorHint(
    code: String,
    modifier: Modifier = Modifier
) {
    // This runs the check again on every recomposition, separately from the preview's own call.
    val error = GuiLispSyntaxChecker.check(code)
    // Emitting nothing reserves no space, so the layout below shifts when an error appears.
    if (error == null) return
    Text(
        text = error,
        modifier = modifier.padding(2.dp),
        color = MaterialTheme.colors.error,
        fontSize = 11.sp
    )
}
