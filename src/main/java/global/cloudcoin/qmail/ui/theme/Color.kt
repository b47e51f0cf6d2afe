package global.cloudcoin.qmail.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ── Helper functions ─────────────────────────────────────────────────────────

fun qmailBackgroundGradient(): Brush = Brush.linearGradient(
    0f    to QmailPalette.bgDeep,
    0.5f  to QmailPalette.bgMid,
    1.0f  to QmailPalette.bgEnd,
    start = Offset.Zero,
    end   = Offset.Infinite
)

/**
 * Diagonal accent gradient (accentPrimary to accentSecondary).
 *
 * @param alpha overall alpha applied to both stops.
 */
fun qmailAccentGradient(alpha: Float = 1f): Brush = Brush.linearGradient(
    colors = listOf(
        QmailPalette.accentPrimary.copy(alpha = alpha),
        QmailPalette.accentSecondary.copy(alpha = alpha)
    ),
    start = Offset.Zero,
    end   = Offset.Infinite
)

/** Reversed accent gradient. */
fun qmailAccentGradientReversed(): Brush = Brush.linearGradient(
    colors = listOf(
        QmailPalette.accentSecondary,
        QmailPalette.accentPrimary
    ),
    start = Offset.Zero,
    end   = Offset.Infinite
)

// ── Pre-built token instances ────────────────────────────────────────────────

/** Dark theme color tokens. */
val DarkQmailColors: QmailColors = QmailColors(
    bgGradient            = qmailBackgroundGradient(),
    bgTertiary            = QmailPalette.tertiaryBg,
    cardBg                = QmailPalette.cardBg,
    cardHover             = QmailPalette.cardHover,
    accentPrimary         = QmailPalette.accentPrimary,
    accentSecondary       = QmailPalette.accentSecondary,
    accentTertiary        = QmailPalette.accentTertiary,
    success               = QmailPalette.success,
    error                 = QmailPalette.error,
    warning               = QmailPalette.warning,
    textPrimary           = QmailPalette.textPrimary,
    textSecondary         = QmailPalette.textSecondary,
    textTertiary          = QmailPalette.textTertiary,
    textMuted             = QmailPalette.textMuted,
    onAccent              = QmailPalette.onAccent,
    borderSubtle          = QmailPalette.borderSubtle,
    borderMedium          = QmailPalette.borderMedium,
    borderStrong          = QmailPalette.borderStrong,
    statusSuccess         = QmailPalette.statusSuccess,
    statusSuccessBg       = QmailPalette.statusSuccessBg,
    statusError           = QmailPalette.statusError,
    statusErrorBg         = QmailPalette.statusErrorBg,
    statusWarning         = QmailPalette.statusWarning,
    statusWarningBg       = QmailPalette.statusWarningBg,
    statusInfo            = QmailPalette.statusInfo,
    statusInfoBg          = QmailPalette.statusInfoBg,
    accentGradient        = qmailAccentGradient(),
    accentGradientReversed = qmailAccentGradientReversed(),
    glowColor             = QmailPalette.glowPrimary,
    avatarBgDefault       = QmailPalette.avatarFallback
)
