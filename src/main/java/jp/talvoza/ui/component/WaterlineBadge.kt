/*
 * Shows a waterline level as a capitalized word on a primary-coloured block. The WaterlineBadge
 * object maps each level through an exhaustive when, so new levels need a label first. Unlike
 * PeerBadge, the colour is the same for every level, so only the text tells them apart.
 */
package jp.talvoza.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Display label for a waterline level. */
object WaterlineBadge {
    fun label(level: UiWaterline): String = when (level) {
        UiWaterline.PREVIEW -> "Preview"
        UiWaterline.BASE -> "Base"
        UiWaterline.USABLE -> "Usable"
        UiWaterline.FULL -> "Full"
    }
}

/** A small label for a Waterline level. */
@Composable
fun WaterlineBadge(level: UiWaterline, modifier: Modifier = Modifier) {
    Text(
        text = WaterlineBadge.label(level),
        modifier = modifier
            .background(MaterialTheme.colors.primary)
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = MaterialTheme.colors.onPrimary,
        fontSize = 11.sp,
    )
}
