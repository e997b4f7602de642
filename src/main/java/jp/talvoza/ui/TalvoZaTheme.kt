/*
 * Wraps composable content in MaterialTheme, using one of two Material 2 palettes chosen by the
 * system dark-mode setting.
 */
package jp.talvoza.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * TalvoZa theme palettes for Material 2 Compose.
 */
private val LightPalette = lightColors(
    primary = Color(0xFF3F51B5),
    primaryVariant = Color(0xFF303F9F),
    secondary = Color(0xFF00897B),
    surface = Color(0xFFFAFAFA),
)

/**
 * Only primary and secondary are set here, so primaryVariant, surface and the other colors keep
 * the darkColors defaults.
 */
private val DarkPalette = darkColors(
    primary = Color(0xFF8C9EFF),
    secondary = Color(0xFF4DB6AC),
)

@Composable
fun TalvoZaTheme(content: @Composable () -> Unit) {
    // Read during composition, so the palette follows whatever the system setting is at that time.
    val dark = isSystemInDarkTheme()
    MaterialTheme(
        colors = if (dark) DarkPalette else LightPalette,
        content = content,
    )
}
