package global.cloudcoin.qmail

/**
 * State of an opened message: its content, its attachments and any pending
 * attachment export or action.
 */
internal data class MessageDetail(
    val emailId: String,
    val subject: String,
    val body: String,
    val loading: Boolean = false,
    val error: String? = null,
    val attachments: List<ListedAttachment> = emptyList(),
    val attachmentsLoading: Boolean = false,
    val attachmentError: String? = null,
    /** Id of the attachment whose export is in progress, if any. */
    val exportingAttachmentId: Long? = null,
    /** The most recently exported attachment, if any. */
    val exportedAttachment: ExportedAttachment? = null,
    /** Action waiting for a download warning to be confirmed; null when
     *  none is pending. */
    val warningAction: AttachmentAction? = null,
    /** Action to launch, if any. */
    val pendingAction: AttachmentAction? = null
)
