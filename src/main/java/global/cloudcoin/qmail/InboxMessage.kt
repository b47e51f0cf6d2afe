/*
 * One inbox entry: its email id, subject and read flag.
 */
package global.cloudcoin.qmail

data class InboxMessage(
    val emailId: String,
    val subject: String,
    val isRead: Boolean,
)
