/*
 * Per-message delete outcome: the email id and whether it was removed.
 */
package global.cloudcoin.qmail

data class MessageDeleteResult(val emailId: String, val deleted: Boolean)
