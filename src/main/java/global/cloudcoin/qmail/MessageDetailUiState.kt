package global.cloudcoin.qmail

/**
 * Immutable snapshot of the message detail screen; updates replace it with a copy. Export failures
 * carry the failing attachment id in actionErrorAttachmentId so the error can be shown beside that
 * attachment.
 */
data class MessageDetailUiState(
    val emailId: String,
    val loading: Boolean = false,
    val message: MailMessageDetail? = null,
    val attachments: List<ListedAttachment> = emptyList(),
    val attachmentsLoading: Boolean = false,
    val error: String? = null,
    val attachmentsError: String? = null,
    val exportingAttachmentId: Long? = null,
    val actionError: String? = null,
    val actionErrorAttachmentId: Long? = null,
    val exportedAttachment: ExportedAttachment? = null,
    /** Action waiting for a download warning to be confirmed; null when
     *  none is pending. */
    val warningAction: AttachmentAction? = null,
    /** Action to launch, if any. */
    val actionToLaunch: AttachmentAction? = null,
    val deleting: Boolean = false,
    val deleteError: String? = null,
    /** Shows the confirmation step for permanent deletion. */
    val showPermanentDeleteConfirm: Boolean = false,
    /** Set once a delete has completed. */
    val deleteCompleted: Boolean = false,
) {
    /**
     * False while message is still null.
     */
    val isInTrash: Boolean get() = message?.folder == MailFolder.TRASH
}
