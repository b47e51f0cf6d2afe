/*
 * Immutable value reporting, for one email id, whether the update happened.
 */
package global.cloudcoin.qmail

data class DraftUpdateResult(
    val emailId: String,
    val updated: Boolean,
)
