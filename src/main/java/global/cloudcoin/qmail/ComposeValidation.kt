package global.cloudcoin.qmail

private val contactSuggestionComparator = compareByDescending<Contact> { it.isFavorite }
    .thenByDescending { it.sendCount }
    .thenBy { it.displayName.lowercase() }
    .thenBy { it.serialNumber }

private val DOTTED_DECIMAL_ADDRESS = Regex("^[0-9]+(?:\\.[0-9]+)+@bit$")

fun parseRecipients(value: String): List<String> =
    value.split(Regex("[,\\n]")).map { it.trim() }.filter { it.isNotEmpty() }

fun String.utf8Size(): Int = toByteArray(Charsets.UTF_8).size

fun validateCompose(
    recipients: List<String>,
    subject: String,
    body: String,
    attachmentCount: Int,
    limits: ComposeLimits,
): String? {
    // Checks run in a fixed order and only the first failure is reported; null means the draft may
    // be sent.
    if (recipients.isEmpty()) return "At least one recipient is required"
    if (recipients.size > limits.recipientsMax) return "Too many recipients: ${recipients.size}/${limits.recipientsMax}"
    // Returns only the first address that fails, so one message never lists every bad recipient;
    // an address needs at least two dot-separated digit groups before "@bit".
    recipients.firstOrNull { !DOTTED_DECIMAL_ADDRESS.matches(it) }?.let {
        return "Invalid dotted-decimal address: $it"
    }
    // Limits are counted in UTF-8 bytes, not characters: "é" counts as 2 bytes, so a 100-character
    // accented subject can fail a 150-byte limit.
    if (subject.utf8Size() > limits.subjectMaxBytes) return "Subject exceeds ${limits.subjectMaxBytes} UTF-8 bytes"
    if (body.utf8Size() > limits.bodyMaxBytes) return "Body exceeds ${limits.bodyMaxBytes} UTF-8 bytes"
    if (attachmentCount > limits.attachmentsMaxCount) return "Too many attachments: $attachmentCount/${limits.attachmentsMaxCount}"
    return null
}

/**
 * Returns the address fragment the user is currently typing after the last recipient
 * delimiter.
 */
fun currentRecipientToken(toField: String): String =
    toField.split(Regex("[,\\n]")).lastOrNull()?.trim().orEmpty()

/**
 * Replaces the token after the final separator with the given address and trims the
 * other recipients. Empty entries are removed.
 */
fun insertRecipientAddress(toField: String, address: String): String {
    val tokens = toField.split(Regex("[,\\n]")).map { it.trim() }.toMutableList()
    // Kept as a guard only: split always returns at least one element, even for an empty string.
    if (tokens.isEmpty()) return address
    // The trailing token is replaced even when blank, so "a, " plus address b gives "a, b"; empty
    // middle entries are dropped by the filter.
    tokens[tokens.lastIndex] = address
    return tokens.filter { it.isNotEmpty() }.joinToString(", ")
}

fun filterContactsForAutocomplete(
    contacts: List<Contact>,
    query: String,
    limit: Int = 8,
): List<Contact> = contacts
    .filter { contact -> query.trim().isEmpty() || contactMatchesQuery(contact, query.trim()) }
    .sortedWith(contactSuggestionComparator)
    .take(limit.coerceAtLeast(0))

fun contactMatchesQuery(contact: Contact, query: String): Boolean {
    val normalized = query.lowercase()
    return contact.autoAddress.contains(normalized, ignoreCase = true) ||
        contact.firstName.contains(normalized, ignoreCase = true) ||
        contact.lastName.contains(normalized, ignoreCase = true) ||
        contact.displayName.contains(normalized, ignoreCase = true) ||
        contact.serialNumber.toString().contains(normalized) ||
        contact.description.contains(normalized, ignoreCase = true)
}

/** Favorites first, then by send count, name and serial number. */
fun List<Contact>.sortContactsForDisplay(): List<Contact> =
    sortedWith(contactSuggestionComparator)

fun draftHasContent(to: String, subject: String, body: String): Boolean =
    to.isNotBlank() || subject.isNotBlank() || body.isNotBlank()

fun draftAutosaveDecision(
    to: String,
    subject: String,
    body: String,
    draftEmailId: String?,
): DraftAutosaveDecision {
    val hasContent = draftHasContent(to, subject, body)
    // An all-blank draft is neither saved nor updated, so clearing the fields does not remove a
    // stored draft here.
    if (!hasContent) return DraftAutosaveDecision(shouldSave = false, isUpdate = false)
    // Updating is chosen only once the draft has a non-blank server id; a new draft is saved
    // afresh.
    val hasFreshServerIdentity = !draftEmailId.isNullOrBlank()
    return DraftAutosaveDecision(shouldSave = true, isUpdate = hasFreshServerIdentity)
}

/**
 * A locker code, once trimmed and upper-cased, is letters, digits and dashes; whether the locker
 * exists, and the rest of its format, are the engine's to answer.
 */
fun isLockerCodeValid(code: String): Boolean = LOCKER_CODE.matches(code.trim().uppercase())

private val LOCKER_CODE = Regex("^[A-Z0-9-]+$")

/**
 * Zero, negative and non-numeric input all give null.
 */
fun parseSerialNumberInput(value: String): Long? =
    value.trim().toLongOrNull()?.takeIf { it > 0L }

fun parseOptionalDenomination(value: String): Int? =
    value.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()?.takeIf { it in -7..6 }

fun parseOptionalTrustLevel(value: String): Int? =
    value.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()?.takeIf { it in -1..1 }

fun draftSummariesAsMessages(page: DraftPage): MailMessagePage =
    MailMessagePage(
        folder = MailFolder.DRAFTS,
        messages = page.drafts.map { draft ->
            MailMessageSummary(
                emailId = draft.emailId,
                folder = MailFolder.DRAFTS,
                sender = if (draft.recipientCount > 0) "${draft.recipientCount} recipient(s)" else "Draft",
                subject = draft.subject,
                bodyPreview = draft.bodyPreview,
                isRead = true,
                isStarred = draft.isStarred,
                timestamp = draft.lastModified,
                attachmentCount = 0,
            )
        },
        limit = page.limit,
        offset = page.offset,
        totalInFolder = page.total,
        unreadCount = 0,
    )
