package global.cloudcoin.qmail

/**
 * Result of a send attempt.
 */
data class SendResult(
    val fileGuid: String,
    val sentFolderRowId: Long,
    val attachmentCount: Int,
    val successes: Int,
    val failures: Int,
    val retriesQueued: Int,
    val allAccepted: Boolean,
    val recipients: List<SendRecipientStatus>,
)
