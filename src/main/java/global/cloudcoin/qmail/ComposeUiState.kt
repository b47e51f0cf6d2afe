/*
 * Holds the compose screen's state as one immutable value and works out recipients, a validation
 * message and send eligibility from it each time they are read. Recipients come from parsing the
 * to field, and validation needs limits to be loaded first.
 */
package global.cloudcoin.qmail

data class ComposeUiState(
    val limits: ComposeLimits? = null,
    val limitsLoading: Boolean = false,
    val limitsError: String? = null,
    val to: String = "",
    val subject: String = "",
    val body: String = "",
    val attachments: List<StagedAttachment> = emptyList(),
    val attaching: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
    val sendResult: SendResult? = null,
    val contacts: List<Contact> = emptyList(),
    val suggestions: List<Contact> = emptyList(),
    val draftEmailId: String? = null,  // this compose session is stored as draft; null = none yet
    val saving: Boolean = false,
    val saved: Boolean = false,
    val draftError: String? = null,
) {
    /**
     * Parsed again from to on every access, so it always matches the current text.
     */
    val recipients: List<String> get() = parseRecipients(to)
    val recipientCount: Int get() = recipients.size

    // Null when the message passes validation against the loaded limits.
    val validationError: String?
        get() {
            // Until limits arrive, validation reports a loading message instead of checking the
            // message.
            val loadedLimits = limits ?: return "Send limits are loading"
            return validateCompose(recipients, subject, body, attachments.size, loadedLimits)
        }

    /**
     * Stays false while limits load, an attachment is being added or a send is running, even if
     * the message is otherwise valid.
     */
    val canSend: Boolean
        get() = !limitsLoading && !attaching && !sending && limits != null && validationError == null
}
