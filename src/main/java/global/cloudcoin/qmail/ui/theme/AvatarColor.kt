package global.cloudcoin.qmail.ui.theme

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Subtle, deterministic avatar background tinted by the hash of a Q mail
 * address. Same address always renders the same color.
 *
 * Strategy:
 *  - Hash the address with a fast non-cryptographic djb2 variant.
 *  - Map the low three bytes of the hash directly to an RGB triple.
 *  - If the resulting luminance lands outside a legible band, scale the
 *    channels AWAY from white and gently AWAY from black so the contrast holds.
 *
 * Returns a base `Color`. Callers should apply alpha (e.g. `.copy(alpha = 0.18f)`)
 * before painting the avatar disc.
 *
 * Null or empty inputs return [QmailPalette.avatarFallback].
 */
fun avatarColorFromAddress(address: String?): Color {
    if (address.isNullOrEmpty()) return QmailPalette.avatarFallback

    // djb2 variant — fast, well-distributed enough for this.
    var hash = 5381L
    for (ch in address) {
        // Equivalent to hash * 33 + code, masked to 32 bits so the result stays in the unsigned
        // 32-bit range.
        hash = (hash shl 5) + hash + ch.code.toLong()
        hash = hash and 0xFFFFFFFFL
    }
    val r = ((hash shr 16) and 0xFF).toInt()
    val g = ((hash shr 8) and 0xFF).toInt()
    val b = (hash and 0xFF).toInt()

    var lr = r
    var lg = g
    var lb = b
    // Weighted luminance on the 0–255 scale; for example, (200, 200, 200) gives 200, which is
    // above 180, so every channel becomes 120.
    val lum = 0.299 * lr + 0.587 * lg + 0.114 * lb
    val darkToned = lum > 180.0    // too light → darken
    val lightToned = lum < 40.0   // too dark → lighten

    // The two bands cannot both apply; colors with luminance from 40 to 180 pass through
    // unchanged.
    if (darkToned) {
        val scale = 0.6
        lr = (lr * scale).roundToInt().coerceIn(0, 255)
        lg = (lg * scale).roundToInt().coerceIn(0, 255)
        lb = (lb * scale).roundToInt().coerceIn(0, 255)
    } else if (lightToned) {
        // For example, (10, 20, 30) has luminance of about 18.2 and becomes (90, 100, 110).
        lr = (lr + 80).coerceIn(0, 255)
        lg = (lg + 80).coerceIn(0, 255)
        lb = (lb + 80).coerceIn(0, 255)
    }

    return Color(red = lr, green = lg, blue = lb)
}

/**
 * Picks the single display letter to render inside the avatar disc.
 * Returns the first non-whitespace character of [address] uppercased, or "?" for null/blank.
 */
fun avatarInitial(address: String?): String {
    val trimmed = address?.trim().orEmpty()
    if (trimmed.isEmpty()) return "?"
    // Cannot throw, because trim has removed any leading whitespace and the string is non-empty.
    val firstChar = trimmed.first { !it.isWhitespace() }
    return firstChar.uppercaseChar().toString()
}
