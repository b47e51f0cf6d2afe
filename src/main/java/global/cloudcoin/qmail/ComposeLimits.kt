/*
 * Caps on recipients, subject and body size, attachment count and attachment size.
 */
package global.cloudcoin.qmail

data class ComposeLimits(
    val recipientsMax: Int,
    val subjectMaxBytes: Int,
    val bodyMaxBytes: Long,
    val attachmentsMaxCount: Int,
    val attachmentMaxBytes: Long,
)
