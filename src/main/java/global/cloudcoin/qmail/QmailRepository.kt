/*
 * Defines the mail-store operations the screens use and implements each one the same way: the
 * arguments become a JSON params object, that object is sent under a named operation through
 * QmailClient.execute, and the reply string goes to a matching parse function. QmailClient
 * serializes every call, so operations from several view models run one at a time. The compose
 * limits are the only result kept between calls; every other result is fetched fresh. The file
 * also holds the paging and message value types that listing and reading return.
 */
package global.cloudcoin.qmail

import org.json.JSONArray
import org.json.JSONObject

/**
 * Deadline in milliseconds for walletHeal when the caller passes none.
 */
const val DEFAULT_WALLET_HEAL_DEADLINE_MS = 60_000

/**
 * What the screens' view models ask of the mail store; [QmailRepository] answers through the SDK.
 */
interface MailboxRepository {
    suspend fun capabilities(): ComposeLimits
    suspend fun sendMessage(
        to: List<String>,
        subject: String,
        body: String,
        attachments: List<StagedAttachment>,
    ): SendResult
    suspend fun folderCounts(): List<FolderCount>
    suspend fun listMessages(folder: MailFolder, limit: Int, offset: Int): MailMessagePage
    suspend fun getMessage(emailId: String): MailMessageDetail
    suspend fun listAttachments(emailId: String): List<ListedAttachment>
    suspend fun exportAttachment(emailId: String, attachmentId: Long, destinationPath: String)
    suspend fun syncOnce(deadlineMs: Int, maxDownloads: Int): SyncResult
    suspend fun contactsList(): List<Contact>
    suspend fun contactsPopular(limit: Int): List<Contact>
    /**
     * description, className and userNotes default to null, but trustLevel after them has no
     * default, so a call that skips them must pass trustLevel by name.
     */
    suspend fun contactAdd(
        serialNumber: Long,
        denomination: Int?,
        firstName: String?,
        lastName: String?,
        description: String? = null,
        className: String? = null,
        userNotes: String? = null,
        trustLevel: Int?,
    ): ContactAddResult
    suspend fun contactDelete(serialNumber: Long): ContactDeleteResult
    suspend fun contactSetFavorite(serialNumber: Long, isFavorite: Boolean): ContactFavoriteResult
    suspend fun draftsList(limit: Int, offset: Int): DraftPage
    suspend fun draftSave(subject: String, body: String, to: String, cc: String): DraftSaveResult
    suspend fun draftUpdate(emailId: String, subject: String, body: String, to: String, cc: String): DraftUpdateResult
    suspend fun draftDelete(emailId: String): DraftDeleteResult
    suspend fun messageDelete(emailId: String): MessageDeleteResult
    suspend fun messageDeletePermanent(emailId: String): MessageDeleteResult
    suspend fun identityStatus(): IdentitySummary
    suspend fun identityInstall(lockerCode: String): IdentityInstallReceipt
    suspend fun walletBalance(): WalletBalance
    suspend fun walletAddFunds(lockerCode: String): AddFundsReceipt
    suspend fun walletExport(amountCc: Int): WalletExportReceipt
    /**
     * An override inherits this default, so callers get 60 000 ms whether they hold the interface
     * or QmailRepository.
     */
    suspend fun walletHeal(deadlineMs: Int = DEFAULT_WALLET_HEAL_DEADLINE_MS): WalletHealResult
}

/** One page of a folder's messages. */
data class MailMessagePage(
    val folder: MailFolder,
    val messages: List<MailMessageSummary>,
    val limit: Int,
    val offset: Int,
    val totalInFolder: Int,
    val unreadCount: Int,
) {
    /**
     * Compares the rows up to the end of this page with the folder total; for example, offset 40
     * with 20 messages and a total of 75 gives 60 < 75, so it is true, and with a total of 60 it
     * is false.
     */
    val hasMore: Boolean get() = offset + messages.size < totalInFolder
}

/**
 * Row type of MailMessagePage: it carries bodyPreview and attachmentCount where MailMessageDetail
 * carries the full body.
 */
data class MailMessageSummary(
    val emailId: String,
    val folder: MailFolder,
    val sender: String,
    val subject: String,
    val bodyPreview: String,
    val isRead: Boolean,
    val isStarred: Boolean,
    val timestamp: Long,
    val attachmentCount: Int,
)

/**
 * Returned by getMessage; the attachments of the same emailId are fetched separately through
 * listAttachments.
 */
data class MailMessageDetail(
    val emailId: String,
    val folder: MailFolder,
    val sender: String,
    val subject: String,
    val body: String,
    val isRead: Boolean,
    val isStarred: Boolean,
    val timestamp: Long,
)

/**
 * The interface calls. One [QmailClient] feeds all of them.
 */
class QmailRepository(private val client: QmailClient) : MailboxRepository {
    // Compose limits are fetched once and cached.
    private var cachedLimits: ComposeLimits? = null

    /**
     * The compose limits reported by `sdk.capabilities`, cached after the first successful call.
     */
    override suspend fun capabilities(): ComposeLimits {
        // The cache is never cleared, so the first successful reply holds for the repository's
        // life. If execute or parsing throws, nothing is stored and the next call fetches again.
        // Two callers arriving before the first reply may both fetch, and the later write wins.
        cachedLimits?.let { return it }
        val response = client.execute("sdk.capabilities")
        val limits = parseComposeLimits(response)
        cachedLimits = limits
        return limits
    }

    override suspend fun sendMessage(
        to: List<String>,
        subject: String,
        body: String,
        attachments: List<StagedAttachment>,
    ): SendResult {
        // Recipients go as a JSON array in the given order; duplicates and blank entries are
        // passed through unchecked.
        val params = JSONObject()
            .put("to", JSONArray(to))
            .put("subject", subject)
            .put("body", body)
            .put("storage_days", DEFAULT_STORAGE_DAYS)
        // When nothing is staged, the attachments key is left out rather than sent empty. Each
        // staged file becomes an object with its path and name.
        if (attachments.isNotEmpty()) {
            params.put(
                "attachments",
                JSONArray().apply {
                    attachments.forEach { put(JSONObject().put("path", it.path).put("name", it.name)) }
                },
            )
        }
        val response = client.execute("qmail.messages.send", params)
        return parseSendResult(response)
    }

    override suspend fun folderCounts(): List<FolderCount> {
        val response = client.execute("qmail.folders.counts")
        return parseFolderCounts(response)
    }

    override suspend fun listMessages(folder: MailFolder, limit: Int, offset: Int): MailMessagePage {
        // The SDK receives folder.id. Limit and offset are passed through unchecked, so paging is
        // driven by the caller; for example, the next page uses offset + messages.size.
        val params = JSONObject()
            .put("folder", folder.id)
            .put("limit", limit)
            .put("offset", offset)
        val response = client.execute("qmail.messages.list", params)
        return parseMailMessagePage(response)
    }

    override suspend fun getMessage(emailId: String): MailMessageDetail {
        val response = client.execute("qmail.messages.get", JSONObject().put("email_id", emailId))
        return parseMailMessageDetail(response)
    }

    override suspend fun listAttachments(emailId: String): List<ListedAttachment> {
        val response = client.execute("qmail.attachments.list", JSONObject().put("email_id", emailId))
        return parseListedAttachments(response)
    }

    /**
     * Export one attachment to a local path the app chose, with a 30 s deadline.
     */
    override suspend fun exportAttachment(emailId: String, attachmentId: Long, destinationPath: String) {
        val params = JSONObject()
            .put("email_id", emailId)
            .put("attachment_id", attachmentId)
            .put("dest_path", destinationPath)
            .put("deadline_ms", ATTACHMENT_EXPORT_DEADLINE_MS)
        // No data from the reply reaches the caller; the reply is only handed to
        // requireSuccessfulEnvelope.
        val response = client.execute("qmail.attachments.export", params)
        requireSuccessfulEnvelope(response)
    }

    /**
     * Goes through QmailClient.syncOnce, which builds the deadline_ms and max_downloads params
     * itself.
     */
    override suspend fun syncOnce(deadlineMs: Int, maxDownloads: Int): SyncResult =
        parseSyncResult(client.syncOnce(deadlineMs, maxDownloads))

    override suspend fun contactsList(): List<Contact> {
        val response = client.execute("qmail.contacts.list")
        return parseContacts(response)
    }

    override suspend fun contactsPopular(limit: Int): List<Contact> {
        // Shares parseContacts with contactsList, so both replies are read into the same Contact
        // shape.
        val response = client.execute("qmail.contacts.popular", JSONObject().put("limit", limit))
        return parseContacts(response)
    }

    override suspend fun contactAdd(
        serialNumber: Long,
        denomination: Int?,
        firstName: String?,
        lastName: String?,
        description: String?,
        className: String?,
        userNotes: String?,
        trustLevel: Int?,
    ): ContactAddResult {
        // serial_number is always sent. Nullable numbers are left out only when null, so a
        // denomination or trust level of 0 is still sent, unlike blank strings.
        val params = JSONObject().put("serial_number", serialNumber)
        if (denomination != null) params.put("denomination", denomination)
        // Blank strings are dropped rather than sent.
        firstName?.takeIf { it.isNotBlank() }?.let { params.put("first_name", it) }
        lastName?.takeIf { it.isNotBlank() }?.let { params.put("last_name", it) }
        description?.takeIf { it.isNotBlank() }?.let { params.put("description", it) }
        className?.takeIf { it.isNotBlank() }?.let { params.put("class_name", it) }
        userNotes?.takeIf { it.isNotBlank() }?.let { params.put("user_notes", it) }
        if (trustLevel != null) params.put("trust_level", trustLevel)
        val response = client.execute("qmail.contacts.add", params)
        return parseContactAddResult(response)
    }

    override suspend fun contactDelete(serialNumber: Long): ContactDeleteResult {
        val response = client.execute("qmail.contacts.delete", JSONObject().put("serial_number", serialNumber))
        return parseContactDeleteResult(response)
    }

    override suspend fun contactSetFavorite(serialNumber: Long, isFavorite: Boolean): ContactFavoriteResult {
        // Sends the wanted state rather than a toggle, so calling twice with the same value asks
        // for the same outcome.
        val params = JSONObject().put("serial_number", serialNumber).put("favorite", isFavorite)
        val response = client.execute("qmail.contacts.favorite", params)
        return parseContactFavoriteResult(response)
    }

    override suspend fun draftsList(limit: Int, offset: Int): DraftPage {
        val params = JSONObject().put("limit", limit).put("offset", offset)
        val response = client.execute("qmail.drafts.list", params)
        return parseDraftPage(response)
    }

    override suspend fun draftSave(subject: String, body: String, to: String, cc: String): DraftSaveResult {
        // Here to and cc are single strings, unlike the list used by sendMessage; any separator
        // the caller uses is passed through as is.
        val params = JSONObject().put("subject", subject).put("body", body).put("to", to).put("cc", cc)
        val response = client.execute("qmail.drafts.save", params)
        return parseDraftSaveResult(response)
    }

    override suspend fun draftUpdate(
        emailId: String,
        subject: String,
        body: String,
        to: String,
        cc: String,
    ): DraftUpdateResult {
        // Every field is sent, so unchanged fields must be resent with their current values.
        val params = JSONObject()
            .put("email_id", emailId).put("subject", subject).put("body", body)
            .put("to", to).put("cc", cc)
        val response = client.execute("qmail.drafts.update", params)
        return parseDraftUpdateResult(response)
    }

    override suspend fun draftDelete(emailId: String): DraftDeleteResult {
        val response = client.execute("qmail.drafts.delete", JSONObject().put("email_id", emailId))
        return parseDraftDeleteResult(response)
    }

    override suspend fun messageDelete(emailId: String): MessageDeleteResult {
        val response = client.execute("qmail.messages.delete", JSONObject().put("email_id", emailId))
        return parseMessageDeleteResult(response)
    }

    override suspend fun messageDeletePermanent(emailId: String): MessageDeleteResult {
        // Differs from messageDelete only in the operation name; both replies are parsed into
        // MessageDeleteResult.
        val response = client.execute("qmail.messages.delete_permanent", JSONObject().put("email_id", emailId))
        return parseMessageDeleteResult(response)
    }

    override suspend fun identityStatus(): IdentitySummary {
        val response = client.execute("qmail.identity.status")
        return parseIdentitySummary(response)
    }

    override suspend fun identityInstall(lockerCode: String): IdentityInstallReceipt {
        // The locker code is trimmed so that pasted leading or trailing whitespace is not sent.
        val response = client.execute("qmail.identity.install", JSONObject().put("locker_code", lockerCode.trim()))
        return parseIdentityInstallReceipt(response)
    }

    override suspend fun walletBalance(): WalletBalance {
        val response = client.execute("qmail.wallet.balance")
        return parseWalletBalanceRequired(response)
    }

    override suspend fun walletAddFunds(lockerCode: String): AddFundsReceipt {
        // Trimmed the same way as in identityInstall.
        val params = JSONObject().put("locker_code", lockerCode.trim())
        val response = client.execute("qmail.wallet.add_funds", params)
        return parseAddFundsReceipt(response)
    }

    override suspend fun walletExport(amountCc: Int): WalletExportReceipt {
        // amountCc is sent under the key "amount" as given, with no range check here.
        val response = client.execute("qmail.wallet.export", JSONObject().put("amount", amountCc))
        return parseWalletExportReceipt(response)
    }

    override suspend fun walletHeal(deadlineMs: Int): WalletHealResult {
        val response = client.execute("qmail.wallet.heal", JSONObject().put("deadline_ms", deadlineMs))
        return parseWalletHealResult(response)
    }

    private companion object {
        /**
         * Storage period sent with every message.
         */
        const val DEFAULT_STORAGE_DAYS = 28
    }
}
