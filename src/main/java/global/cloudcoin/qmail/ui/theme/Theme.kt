/*
 * Defines shared radius and spacing sizes, the QmailColors set and a composition local that
 * carries it. QmailTheme provides DarkQmailColors through that local and maps the same values into
 * a Material dark colour scheme. It then sets the default content colour and draws the background
 * gradient behind the content. As a result, Material components and readers of QmailTheme.colors
 * see matching colours.
 */
package global.cloudcoin.qmail.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val radiusSm = 8.dp
val radiusMd = 12.dp
/**
 * A rounded corner shape clamps its radius to half its smaller side, so this value gives fully
 * rounded ends at any ordinary height.
 */
val radiusPill = 999.dp
val spaceSm = 8.dp
val spaceMd = 12.dp
val spaceLg = 16.dp
val spaceXl = 24.dp

@Immutable
class QmailColors(
    val bgGradient: Brush,
    val bgTertiary: Color,
    val cardBg: Color,
    val cardHover: Color,
    val accentPrimary: Color,
    val accentSecondary: Color,
    val accentTertiary: Color,
    val success: Color,
    val error: Color,
    val warning: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textMuted: Color,
    val onAccent: Color,
    val borderSubtle: Color,
    val borderMedium: Color,
    val borderStrong: Color,
    val statusSuccess: Color,
    val statusSuccessBg: Color,
    val statusError: Color,
    val statusErrorBg: Color,
    val statusWarning: Color,
    val statusWarningBg: Color,
    val statusInfo: Color,
    val statusInfoBg: Color,
    val accentGradient: Brush,
    val accentGradientReversed: Brush,
    val glowColor: Color,
    val avatarBgDefault: Color,
)

/**
 * Readers outside any provider get DarkQmailColors. Because the local is static, changing the
 * provided value recomposes all provided content instead of tracking each reader.
 */
private val LocalQmailColors = staticCompositionLocalOf { DarkQmailColors }

object QmailTheme {
    val colors: QmailColors
        @Composable @ReadOnlyComposable get() = LocalQmailColors.current
}

/** The app's dark theme: Material colours from the palette, on the background gradient. */
@Composable
fun QmailTheme(content: @Composable () -> Unit) {
    val colors = DarkQmailColors
    CompositionLocalProvider(LocalQmailColors provides colors) {
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = colors.accentPrimary,
                onPrimary = colors.onAccent,
                secondary = colors.accentSecondary,
                tertiary = colors.accentTertiary,
                background = QmailPalette.bgDeep,
                surface = colors.cardBg,
                onSurface = colors.textPrimary,
                onSurfaceVariant = colors.textSecondary,
                surfaceVariant = colors.bgTertiary,
                error = colors.error,
                outline = colors.borderMedium,
            ),
        ) {
            // Text and icons that read LocalContentColor default to textPrimary.
            CompositionLocalProvider(LocalContentColor provides colors.textPrimary) {
                Box(Modifier.fillMaxSize().background(colors.bgGradient)) { content() }
            }
        }
    }
}
