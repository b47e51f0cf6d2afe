package global.cloudcoin.qmail

/**
 * An attachment staged on disk for a future send.
 */
data class StagedAttachment(
  val id: String,
  val name: String,
  val sizeBytes: Long,
  val path: String,
)
