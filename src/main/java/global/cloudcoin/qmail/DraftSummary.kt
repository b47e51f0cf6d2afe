/*
 * Immutable value holding one draft's listing fields, compared field by field.
 */
package global.cloudcoin.qmail

data class DraftSummary(
    val emailId: String,
    val subject: String,
    val bodyPreview: String,
    val lastModified: Long,
    val recipientCount: Int,
    val isStarred: Boolean,
)
