/*
 * Defines light and dark Material 3 color schemes built from one shared set of greens, plus a
 * composable that chooses between them and rescales text. ConnectTheme first swaps LocalDensity
 * for a copy with an adjusted font scale, then wraps the content in MaterialTheme. Because of that
 * order, both the colors and the scaled text reach everything composed inside.
 */
package swiss.cybetower.connect.desktop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

/**
 * Both schemes draw on these shared tones, so editing one changes Light and Dark alike.
 */
private val Green = Color(0xFF4C794D)
private val GreenDeep = Color(0xFF24391F)
private val GreenDark = Color(0xFF3A5C3B)
private val GreenSoft = Color(0xFF9CC79B)
private val GreenTint = Color(0xFFEEF3EE)
private val Fg = Color(0xFF1E2620)

private val Light = lightColorScheme(
    primary = Green,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = GreenTint,
    onPrimaryContainer = GreenDeep,
    secondary = GreenDark,
    secondaryContainer = Color(0xFFD5E5D4),
    onSecondaryContainer = GreenDeep,
    tertiary = Color(0xFFB7791F),
    background = Color(0xFFF6F7F6),
    onBackground = Fg,
    surface = Color(0xFFFFFFFF),
    onSurface = Fg,
    surfaceVariant = GreenTint,
    onSurfaceVariant = GreenDeep,
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF1F4F1),
    surfaceContainer = GreenTint,
    surfaceContainerHigh = Color(0xFFE4ECE4),
    surfaceContainerHighest = Color(0xFFDCE6DC),
    outline = Color(0xFF9AA39A),
)

/**
 * Dark leaves onBackground and onSurface unset, so those roles keep darkColorScheme's defaults,
 * while Light sets them to Fg.
 */
private val Dark = darkColorScheme(
    primary = GreenSoft,
    onPrimary = GreenDeep,
    primaryContainer = GreenDark,
    onPrimaryContainer = GreenTint,
    secondary = GreenSoft,
    secondaryContainer = Color(0xFF34503A),
    onSecondaryContainer = Color(0xFFD5E5D4),
    tertiary = Color(0xFFF3D675),
    background = Color(0xFF16211A),
    surface = Color(0xFF1E2A21),
    surfaceVariant = Color(0xFF2A3A2D),
    surfaceContainerLowest = Color(0xFF111A14),
    surfaceContainerLow = Color(0xFF1A241C),
    surfaceContainer = Color(0xFF1E2A21),
    surfaceContainerHigh = Color(0xFF26342A),
    surfaceContainerHighest = Color(0xFF2E3F33),
    outline = Color(0xFF6F7E71),
)

// Applies the app color scheme and multiplies the current font scale by textScale.
@Composable
fun ConnectTheme(dark: Boolean, textScale: Float = 1.0f, content: @Composable () -> Unit) {
    // Only fontScale is changed; density is passed through, so dp-sized layout stays put while sp
    // text grows. For example, a font scale of 1.2 and textScale 1.5 give 1.8.
    val base = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(base.density, base.fontScale * textScale)) {
        MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
    }
}
