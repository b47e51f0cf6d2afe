/*
 * Immutable value pairing a saved draft's email id with a timestamp.
 */
package global.cloudcoin.qmail

data class DraftSaveResult(
    val emailId: String,
    val timestamp: Long,
)
