package global.cloudcoin.qmail

/**
 * Whether a sync should surface a notification, and how many
 * inbound files it downloaded.
 */
data class SyncNotificationDecision(
  val shouldNotify: Boolean,
  val downloadedCount: Int,
)
