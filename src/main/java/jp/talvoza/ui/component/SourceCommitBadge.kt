/*
 * Renders a source commit reference as a muted "@"-prefixed chip. The background and the text both
 * use onSurface at low alpha, at 0.08 and 0.7 respectively.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shows the first 8 characters of a commit hash, or "no-commit" when absent. */
@Composable
fun SourceCommitBadge(commitHash: String?, modifier: Modifier = Modifier) {
    // take(8) keeps shorter strings whole. For example, "abc" shows "@abc", while null shows
    // "@no-commit".
    val label = commitHash?.take(8) ?: "no-commit"
    Text(
        "@$label",
        modifier = modifier
            .background(MaterialTheme.colors.onSurface.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
        fontSize = 11.sp,
    )
}
