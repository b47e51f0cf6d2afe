/*
 * Supplies the shared look of Qmail screens as small Compose building blocks, each reading its
 * palette from QmailTheme.colors at composition time and its radii and spacing from theme
 * constants, so a theme change restyles all of them at once. The interactive pieces remember their
 * own MutableInteractionSource and pass it to clickable, so they can read the live pressed state
 * and paint a hover color in place of a ripple. Modifier chains follow a set order: clip, then
 * background and border, then click handling, then inner padding. This keeps fills inside the
 * rounded shape and puts the padding inside the touch area.
 */
package global.cloudcoin.qmail.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import global.cloudcoin.qmail.ui.theme.avatarColorFromAddress
import global.cloudcoin.qmail.ui.theme.avatarInitial
import global.cloudcoin.qmail.ui.theme.identityAddressStyle
import global.cloudcoin.qmail.ui.theme.qmailAccentGradient
import global.cloudcoin.qmail.ui.theme.QmailTheme
import global.cloudcoin.qmail.ui.theme.radiusMd
import global.cloudcoin.qmail.ui.theme.radiusPill
import global.cloudcoin.qmail.ui.theme.radiusSm
import global.cloudcoin.qmail.ui.theme.sectionLabelStyle
import global.cloudcoin.qmail.ui.theme.spaceLg
import global.cloudcoin.qmail.ui.theme.spaceMd
import global.cloudcoin.qmail.ui.theme.spaceSm
import global.cloudcoin.qmail.ui.theme.spaceXl

/**
 * Shared Qmail reusable components.
 */

// ---------------------------------------------------------------------------
// GradientButton
// ---------------------------------------------------------------------------

@Composable
fun GradientButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
    content: @Composable RowScope.() -> Unit
) {
    // Colors are read here rather than passed in, so every button follows the active theme; the
    // same shape is reused for the gradient fill, the clip and the Button so their corners match.
    val colors = QmailTheme.colors
    val shape = RoundedCornerShape(radiusMd)

    // The gradient is drawn by the background modifier, so the Button's own container is
    // transparent in both states; disabled buttons dim the gradient to 0.4 alpha and the content
    // to 0.55 alpha of onAccent. Elevation is zero in every state so no shadow shows outside the
    // gradient, and heightIn keeps a touch target of at least 48dp.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .background(
                brush = qmailAccentGradient(if (enabled) 1f else 0.4f),
                shape = shape
            )
            .clip(shape),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = colors.onAccent,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = colors.onAccent.copy(alpha = 0.55f)
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            disabledElevation = 0.dp
        ),
        contentPadding = contentPadding
    ) {
        // The caller's content runs in the Button's RowScope, so icons and text sit side by side
        // with the given contentPadding.
        content()
    }
}

// ---------------------------------------------------------------------------
// PillChip
// ---------------------------------------------------------------------------

@Composable
fun PillChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val colors = QmailTheme.colors
    val shape = RoundedCornerShape(radiusPill)
    // Remembered so the same source survives recomposition; it is handed to clickable below, which
    // is what lets the pressed flag reflect touches on this chip.
    val interactionSource = remember { MutableInteractionSource() }
    // True only while a press is in progress on this chip; it drives the hover fill below.
    val pressed by interactionSource.collectIsPressedAsState()

    // Branch order sets priority: a selected chip keeps its gradient even while pressed, and the
    // cardHover fill appears only on an unselected chip under a finger.
    val background = when {
        selected -> Modifier.background(colors.accentGradient, shape)
        pressed -> Modifier.background(colors.cardHover, shape)
        else -> Modifier.background(Color.Transparent, shape)
    }

    // Selected chips draw no outline, since the gradient marks them; unselected chips get a 1dp
    // borderMedium ring in the same pill shape.
    val border = if (selected) {
        Modifier
    } else {
        Modifier.border(1.dp, colors.borderMedium, shape)
    }

    // Clipping comes before the fill and border so both follow the pill outline. With indication
    // set to null the only press feedback is the hover fill chosen above. The padding comes after
    // clickable, so the 14dp by 8dp inset lies inside the tappable area rather than around it.
    val finalModifier = modifier
        .heightIn(min = 48.dp)
        .clip(shape)
        .then(background)
        .then(border)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick
        )
        .padding(horizontal = 14.dp, vertical = 8.dp)
        .semantics { role = Role.Button }

    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.Center
    ) {
        // Label color follows selection, textPrimary when selected and textSecondary otherwise;
        // maxLines of 1 keeps a chip one line tall.
        Text(
            text = label,
            color = if (selected) colors.textPrimary else colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

// ---------------------------------------------------------------------------
// CountBadge
// ---------------------------------------------------------------------------

@Composable
fun CountBadge(
    count: Long,
    modifier: Modifier = Modifier,
    isError: Boolean = true
) {
    // Zero or negative counts emit nothing at all, so callers can place the badge unconditionally
    // and it vanishes when there is nothing to count.
    if (count <= 0) return

    val colors = QmailTheme.colors
    val shape = RoundedCornerShape(radiusPill)
    // isError defaults to true, giving the error fill with white text; passing false gives a muted
    // badge on cardBg with textSecondary.
    val bgColor = if (isError) colors.error else colors.cardBg
    val textColor = if (isError) Color.White else colors.textSecondary

    // The caller's modifier comes first and the pill fill and inner padding come after it, so any
    // offset or outer padding the caller adds stays outside the pill.
    Box(
        modifier = modifier
            .then(
                Modifier
                    .background(bgColor, shape)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // Large counts are capped for width: 99 shows as "99", while 100 or 5000 both show "99+".
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }
}

// ---------------------------------------------------------------------------
// StatusDot
// ---------------------------------------------------------------------------

@Composable
fun StatusDot(
    status: ServerDotStatus,
    modifier: Modifier = Modifier
) {
    val colors = QmailTheme.colors
    // The when is an expression with no else branch, so it must cover every ServerDotStatus value;
    // adding a new status forces a color choice here.
    val color = when (status) {
        ServerDotStatus.Online -> colors.statusSuccess
        ServerDotStatus.Offline -> colors.statusError
        ServerDotStatus.Unknown -> Color.Transparent
    }
    // Online and Offline use a ring the same color as the fill, so they read as solid dots.
    // Unknown has a transparent fill inside a borderMedium ring, so it shows as a hollow circle.
    val borderColor = if (status == ServerDotStatus.Unknown) {
        colors.borderMedium
    } else {
        color
    }

    // The dot is a fixed 10dp circle; clip runs before background so the fill is round.
    Box(
        modifier = modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(color)
            .border(1.dp, borderColor, CircleShape)
    )
}

// ---------------------------------------------------------------------------
// SenderAvatar
// ---------------------------------------------------------------------------

@Composable
fun SenderAvatar(
    address: String?,
    modifier: Modifier = Modifier,
    size: Dp = 36.dp
) {
    // The fill color is derived from the address by the theme helper, and the nullable address is
    // passed through unchanged.
    val avatarColor = avatarColorFromAddress(address)

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(avatarColor),
        contentAlignment = Alignment.Center
    ) {
        // The initial scales with the avatar: the default 36dp gives 36 × 0.42 = 15.12sp. Because
        // the dp number is reused as sp, the user's font scale enlarges the letter but not the
        // circle.
        Text(
            text = avatarInitial(address),
            color = Color.White,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

// ---------------------------------------------------------------------------
// QmailCard
// ---------------------------------------------------------------------------

@Composable
fun QmailCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    val colors = QmailTheme.colors
    val shape = RoundedCornerShape(radiusMd)

    // Clipping precedes the fill, border and click so all three stay in the rounded shape.
    // clickable is added only when onClick is non-null, so a display-only card exposes no click
    // semantics or press indication.
    val finalModifier = modifier
        .clip(shape)
        .background(colors.cardBg, shape)
        .border(1.dp, colors.borderMedium, shape)
        .let { if (onClick != null) it.clickable(onClick = onClick) else it }

    // The Box adds no padding, so content starts at the card's top-left corner and callers supply
    // their own insets.
    Box(
        modifier = finalModifier,
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

// ---------------------------------------------------------------------------
// ThemedCard  - maps card helpers to Material3 surfaces
// ---------------------------------------------------------------------------

@Composable
fun ThemedCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val colors = QmailTheme.colors
    // Gives the same flat look as QmailCard, with cardBg, a 1dp borderMedium outline, radiusMd and
    // zero elevation, but through a Material3 Card surface and without a click handler.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(radiusMd),
        colors = CardDefaults.cardColors(containerColor = colors.cardBg),
        border = BorderStroke(1.dp, colors.borderMedium),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        content()
    }
}

// ---------------------------------------------------------------------------
// NavSelectRow
// ---------------------------------------------------------------------------

@Composable
fun NavSelectRow(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    val colors = QmailTheme.colors
    val shape = RoundedCornerShape(radiusSm)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    // Same priority as PillChip: selection wins over press. A selected row uses the reversed
    // accent gradient rather than the chip's forward one.
    val background = when {
        selected -> Modifier.background(colors.accentGradientReversed, shape)
        pressed -> Modifier.background(colors.cardHover, shape)
        else -> Modifier.background(Color.Transparent, shape)
    }

    // The row always fills the available width and is at least 48dp tall. Here clickable is given
    // only the interaction source, the null indication and onClick, so the row is always clickable
    // and press feedback comes only from the hover fill.
    val finalModifier = modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .clip(shape)
        .then(background)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick
        )
        .padding(horizontal = spaceMd, vertical = spaceSm)

    // The caller's RowScope content goes straight to the Row, with children packed from the start
    // and centered vertically.
    Row(
        modifier = finalModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}

// ---------------------------------------------------------------------------
// QmailEmptyState  -  centered empty-state placeholder
// ---------------------------------------------------------------------------

@Composable
fun QmailEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null
) {
    val colors = QmailTheme.colors
    // Children are stacked with spaceSm gaps and centered horizontally, inside outer padding of
    // spaceLg at the sides and spaceXl above and below.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = spaceLg, vertical = spaceXl),
        verticalArrangement = Arrangement.spacedBy(spaceSm),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 48dp circular badge holding a fixed muted glyph sits above the title as a visual
        // marker.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(colors.cardBg)
                .border(1.dp, colors.borderSubtle, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "\u2205",
                color = colors.textMuted,
                fontSize = 20.sp
            )
        }
        Text(
            text = title,
            color = colors.textSecondary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        // The subtitle is skipped when null, empty or whitespace only, so "   " shows no second
        // line; inside the branch subtitle is smart-cast to a non-null String.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = colors.textTertiary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

// ---------------------------------------------------------------------------
// SectionLabel  -  uppercase heading
// ---------------------------------------------------------------------------

@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier
) {
    // uppercase() in Kotlin is locale-independent, so the label casing does not change with the
    // device language.
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = QmailTheme.colors.textMuted,
        style = sectionLabelStyle
    )
}

// ---------------------------------------------------------------------------
// IdentityAddressText -  centered address
// ---------------------------------------------------------------------------

@Composable
fun IdentityAddressText(
    address: String,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth is what makes TextAlign.Center visible: without it the Text would shrink to its
    // content and there would be no spare width to center in.
    Text(
        text = address,
        modifier = modifier.fillMaxWidth(),
        color = QmailTheme.colors.textSecondary,
        textAlign = TextAlign.Center,
        style = identityAddressStyle
    )
}

// ---------------------------------------------------------------------------
// SpaceH  -  horizontal spacer (accepts a width)
// ---------------------------------------------------------------------------

@Composable
fun SpaceH(width: Dp = spaceSm) {
    // With no argument the gap is spaceSm wide; it has no height, so it is meant for spacing items
    // in a Row.
    Spacer(Modifier.width(width))
}

// ---------------------------------------------------------------------------
// qmailTextFieldColors  -  OutlinedTextField colors
// ---------------------------------------------------------------------------

@Composable
fun qmailTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = QmailTheme.colors.textPrimary,
    unfocusedTextColor = QmailTheme.colors.textPrimary,
    focusedContainerColor = QmailTheme.colors.cardBg,
    unfocusedContainerColor = QmailTheme.colors.cardBg,
    disabledContainerColor = QmailTheme.colors.cardBg,
    cursorColor = QmailTheme.colors.accentPrimary,
    focusedBorderColor = QmailTheme.colors.accentPrimary,
    unfocusedBorderColor = QmailTheme.colors.borderMedium,
    disabledBorderColor = QmailTheme.colors.borderSubtle,
    focusedLabelColor = QmailTheme.colors.accentPrimary,
    unfocusedLabelColor = QmailTheme.colors.textTertiary,
    focusedPlaceholderColor = QmailTheme.colors.textMuted,
    unfocusedPlaceholderColor = QmailTheme.colors.textMuted,
)
