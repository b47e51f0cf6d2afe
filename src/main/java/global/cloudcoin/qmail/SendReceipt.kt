/*
 * Internal value type for one send's outcome: counts, a guid and per-recipient entries.
 */
package global.cloudcoin.qmail

internal data class SendReceipt(
    val fileGuid: String,
    val successes: Int,
    val failures: Int,
    val retriesQueued: Int,
    val allAccepted: Boolean,
    val recipients: List<TellRecipient>
)
