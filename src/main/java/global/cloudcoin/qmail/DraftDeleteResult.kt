/*
 * Immutable value reporting, for one email id, whether deletion happened.
 */
package global.cloudcoin.qmail

data class DraftDeleteResult(
    val emailId: String,
    val deleted: Boolean,
)
