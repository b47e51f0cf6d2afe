/*
 * Fixed colour constants for the dark theme, each an ARGB literal with the alpha byte first.
 * QmailTheme also reads bgDeep directly as the Material background.
 */
package global.cloudcoin.qmail.ui.theme

import androidx.compose.ui.graphics.Color

/** The raw colours of the dark theme; screens read them through [QmailTheme.colors]. */
object QmailPalette {
    val bgDeep = Color(0xFF0B0F1A)
    val bgMid = Color(0xFF111827)
    val bgEnd = Color(0xFF1A1333)
    val accentPrimary = Color(0xFF6C8CFF)
    val accentSecondary = Color(0xFFA66CFF)
    val accentTertiary = Color(0xFF3DD6C6)
    val tertiaryBg = Color(0xFF1B2233)
    val cardBg = Color(0xFF161C2B)
    val cardHover = Color(0xFF232B40)
    val success = Color(0xFF34D399)
    val error = Color(0xFFF87171)
    val warning = Color(0xFFFBBF24)
    val textPrimary = Color(0xFFF3F4F6)
    val textSecondary = Color(0xFFCBD5E1)
    val textTertiary = Color(0xFF94A3B8)
    val textMuted = Color(0xFF7C8BA1)
    val onAccent = Color(0xFFFFFFFF)
    val borderSubtle = Color(0xFF1F2937)
    val borderMedium = Color(0xFF334155)
    val borderStrong = Color(0xFF475569)
    val statusSuccess = Color(0xFF22C55E)
    val statusSuccessBg = Color(0xFF14532D)
    val statusError = Color(0xFFEF4444)
    val statusErrorBg = Color(0xFF450A0A)
    val statusWarning = Color(0xFFF59E0B)
    val statusWarningBg = Color(0xFF451A03)
    val statusInfo = Color(0xFF38BDF8)
    val statusInfoBg = Color(0xFF0C4A6E)
    /**
     * Same red, green and blue as accentPrimary, but with alpha 0x55 in place of 0xFF, so it draws
     * translucent.
     */
    val glowPrimary = Color(0x556C8CFF)
    val avatarFallback = Color(0xFF475569)
}
