/*
 * Immutable value pairing a Long id with an Int downloaded count, compared by value.
 */
package global.cloudcoin.qmail

data class SyncNotificationRequest(val id: Long, val downloadedCount: Int)
