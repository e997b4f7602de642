/*
 * Shows HTML as plain source text in a bordered box that scrolls once the text passes the height
 * cap.
 */
package jp.talvoza.ui.presentation

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The exported HTML as monospace source text, scrollable within at most 240dp. */
@Composable
fun HtmlPreview(html: String) {
    // heightIn comes before verticalScroll, so the scroll has a bounded height. The border is
    // outside the scroll and stays put, while the 8dp padding scrolls with the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
            .border(1.dp, MaterialTheme.colors.onSurface.copy(alpha = 0.2f))
            .verticalScroll(rememberScrollState())
            .padding(8.dp),
    ) {
        // Tags show as characters; nothing is rendered.
        Text(html, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
}
