/*
 * Visible only within this module, it holds one address with an accepted flag, an Int status and
 * error text.
 */
package global.cloudcoin.qmail

internal data class TellRecipient(
    val address: String,
    val accepted: Boolean,
    val status: Int,
    val error: String
)
