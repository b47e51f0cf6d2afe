/*
 * Immutable record grouping four Int counts, a timeout flag and a list of SyncServerStatus
 * entries, compared by value.
 */
package global.cloudcoin.qmail

data class SyncResult(
    val newMailCount: Int,
    val downloadedCount: Int,
    val timedOut: Boolean,
    val exportRecoveriesCompleted: Int,
    val attachmentRetriesCompleted: Int,
    val servers: List<SyncServerStatus>
)
