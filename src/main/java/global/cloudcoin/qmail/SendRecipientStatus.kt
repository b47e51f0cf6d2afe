/*
 * Value type that pairs one recipient address with its send outcome.
 */
package global.cloudcoin.qmail

data class SendRecipientStatus(
    val address: String,
    val accepted: Boolean,
    val status: Int,
    val error: String
)
