/*
 * Builds versioned JSON request strings for qmail operations and turns the JSON response envelopes
 * that come back into typed results and user-facing text. Each response is first checked by
 * successfulEnvelope, which accepts only an envelope whose "ok" flag is true. Lenient parsers then
 * return null or an empty list on failure. Strict parsers go through requireSuccessfulEnvelope and
 * throw IllegalArgumentException carrying "domain/code: message". The map*Error functions read
 * that message back through identityErrorCode, so the way errors are rendered and the way codes
 * are extracted must stay in step. Small helpers format CC amounts and a Mail wallet health hint.
 */
package global.cloudcoin.qmail

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps params in the shared request shape. For example, qmailRequest("qmail.wallet.heal") yields
 * an object with v 1, op "qmail.wallet.heal" and an empty params object.
 */
fun qmailRequest(operation: String, params: JSONObject = JSONObject()): String =
    JSONObject()
        .put("v", 1)
        .put("op", operation)
        .put("params", params)
        .toString()

/**
 * Parses paramsJson before wrapping it, so the text must be a JSON object. A malformed string or
 * an array throws JSONException here, before any request is sent.
 */
fun qmailRequest(operation: String, paramsJson: String): String =
    qmailRequest(operation, JSONObject(paramsJson))

/**
 * The default "{}" gives an empty params object.
 */
fun requestFor(operation: String, params: String = "{}"): String =
    qmailRequest(operation, params)

/**
 * Trims the locker code so whitespace around a pasted code does not reach the request; inner
 * spaces are kept.
 */
fun identityInstallRequest(lockerCode: String): String =
    qmailRequest("qmail.identity.install", JSONObject().put("locker_code", lockerCode.trim()))

/**
 * Trims the code the same way as identityInstallRequest; only the operation name differs.
 */
fun walletAddFundsRequest(lockerCode: String): String =
    qmailRequest("qmail.wallet.add_funds", JSONObject().put("locker_code", lockerCode.trim()))

/** The amount is a whole number of CC. */
fun walletExportRequest(amount: Int): String =
    qmailRequest("qmail.wallet.export", JSONObject().put("amount", amount))

/**
 * The deadline is passed through unchanged as deadline_ms, with no range check here.
 */
fun walletHealRequest(deadlineMs: Int = DEFAULT_WALLET_HEAL_DEADLINE_MS): String =
    qmailRequest("qmail.wallet.heal", JSONObject().put("deadline_ms", deadlineMs))

/**
 * Returns the parsed envelope only when "ok" is true; a missing flag counts as false. A null input
 * gives null, but a non-JSON string throws JSONException from the constructor instead of returning
 * null.
 */
fun successfulEnvelope(response: String?): JSONObject? {
    if (response == null) return null
    val envelope = JSONObject(response)
    return if (envelope.optBoolean("ok", false)) envelope else null
}

/**
 * Returns null for a successful envelope, so a non-null result means failure. A failing envelope
 * with an error object renders as, e.g., "wallet/insufficient_funds: Not enough funds". Missing
 * fields render as empty text, but the slash and colon that identityErrorCode relies on are kept.
 */
fun renderEnvelopeError(response: String): String? {
    val envelope = JSONObject(response)
    if (envelope.optBoolean("ok", false)) return null
    val error = envelope.optJSONObject("error") ?: return "Invalid response envelope"
    return "${error.optString("domain")}/${error.optString("code")}: ${error.optString("message")}"
}

fun envelopeError(response: String): String? = renderEnvelopeError(response)

/**
 * Yields one row per folder in MailFolder.ordered order, not in the response's key order. A not-ok
 * envelope gives an empty list, while a successful one that lacks any of those folders throws
 * JSONException.
 */
fun parseFolderCounts(response: String): List<FolderCount> {
    val envelope = successfulEnvelope(response) ?: return emptyList()
    val folders = envelope.getJSONObject("result").getJSONObject("folders")
    return MailFolder.ordered.map { folder ->
        val row = folders.getJSONObject(folder.wireName)
        FolderCount(
            folder = folder,
            total = row.getLong("total"),
            unread = row.getLong("unread"),
        )
    }
}

/**
 * Combines two responses. The list response decides which folders appear and in what order, and
 * the counts response supplies total and unread, looked up by each parsed folder's wireName. If
 * either envelope is null or not ok, the result is empty; a listed folder with no counts row
 * throws JSONException.
 */
fun parseFolders(listResponse: String?, countsResponse: String?): List<FolderCount> {
    val listEnvelope = successfulEnvelope(listResponse) ?: return emptyList()
    val countsEnvelope = successfulEnvelope(countsResponse) ?: return emptyList()
    val templates = listEnvelope.getJSONObject("result").getJSONArray("folders")
    val counts = countsEnvelope.getJSONObject("result").getJSONObject("folders")
    return buildList {
        for (index in 0 until templates.length()) {
            val template = templates.getJSONObject(index)
            val folder = MailFolder.fromWireName(template.getString("name"))
            val row = counts.getJSONObject(folder.wireName)
            add(
                FolderCount(
                    folder = folder,
                    total = row.getLong("total"),
                    unread = row.getLong("unread"),
                )
            )
        }
    }
}

/**
 * This parser is strict: a failed envelope throws IllegalArgumentException with the rendered error
 * text. The folder is read as a numeric id here, unlike the wire names used by the folder-count
 * parsers.
 */
fun parseMailMessagePage(response: String): MailMessagePage {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return MailMessagePage(
        folder = MailFolder.fromId(result.getInt("folder")),
        messages = parseMailSummaries(result.getJSONArray("emails")),
        limit = result.getInt("limit"),
        offset = result.getInt("offset"),
        totalInFolder = result.getInt("total_in_folder"),
        unreadCount = result.getInt("unread_count"),
    )
}

/**
 * Reduces a full page to id, subject and read flag; the paging metadata is dropped.
 */
fun parseMessages(response: String): List<InboxMessage> =
    parseMailMessagePage(response).messages.map { mail ->
        InboxMessage(
            emailId = mail.emailId,
            subject = mail.subject,
            isRead = mail.isRead,
        )
    }

/**
 * A missing body becomes an empty string. Sender and timestamp use the same fallbacks as the list
 * summaries.
 */
fun parseMailMessageDetail(response: String): MailMessageDetail {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return MailMessageDetail(
        emailId = result.getString("email_id"),
        folder = MailFolder.fromId(result.getInt("folder")),
        sender = senderDisplay(result),
        subject = result.getString("subject"),
        body = result.optString("body"),
        isRead = result.getBoolean("is_read"),
        isStarred = result.getBoolean("is_starred"),
        timestamp = messageTimestamp(result),
    )
}

/**
 * Failure is lenient at the envelope level, giving an empty list, but strict per item: any
 * attachment missing a field throws JSONException, and no partial list is returned.
 */
fun parseListedAttachments(response: String): List<ListedAttachment> {
    val envelope = successfulEnvelope(response) ?: return emptyList()
    val attachments = envelope.getJSONObject("result").getJSONArray("attachments")
    return buildList {
        for (index in 0 until attachments.length()) {
            val item = attachments.getJSONObject(index)
            add(
                ListedAttachment(
                    id = item.getLong("attachment_id"),
                    name = item.getString("name"),
                    mimeType = item.getString("mime_type"),
                    sizeBytes = item.getLong("size_bytes"),
                    storageMode = item.getInt("storage_mode"),
                    dangerous = item.getBoolean("dangerous"),
                )
            )
        }
    }
}

/**
 * The servers array and the two recovery counters are optional; new_mail_count, downloaded_count
 * and timed_out are required.
 */
fun parseSyncResult(response: String): SyncResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    // A missing servers array becomes an empty one, so the loop runs zero times.
    val serversJson = result.optJSONArray("servers") ?: JSONArray()
    val servers = buildList {
        for (index in 0 until serversJson.length()) {
            val server = serversJson.getJSONObject(index)
            add(
                SyncServerStatus(
                    raidaId = server.getInt("raida_id"),
                    attempted = server.getBoolean("attempted"),
                    reachable = server.getBoolean("reachable"),
                    timedOut = server.getBoolean("timed_out"),
                    resultCode = server.getInt("result_code"),
                )
            )
        }
    }
    return SyncResult(
        newMailCount = result.getInt("new_mail_count"),
        downloadedCount = result.getInt("downloaded_count"),
        timedOut = result.getBoolean("timed_out"),
        exportRecoveriesCompleted = result.optInt("export_recoveries_completed", 0),
        attachmentRetriesCompleted = result.optInt("attachment_retries_completed", 0),
        servers = servers,
    )
}

fun parseComposeLimits(response: String): ComposeLimits {
    val limits = requireSuccessfulEnvelope(response)
        .getJSONObject("result")
        .getJSONObject("limits")
    // When body_max_bytes is absent, the body limit falls back to attachment_max_bytes. For
    // example, limits holding only attachment_max_bytes 5000 give bodyMaxBytes 5000. If neither
    // key exists, getLong throws.
    val bodyMaxBytes = when {
        limits.has("body_max_bytes") -> limits.getLong("body_max_bytes")
        else -> limits.getLong("attachment_max_bytes")
    }
    return ComposeLimits(
        recipientsMax = limits.getInt("recipients_max"),
        subjectMaxBytes = limits.getInt("subject_max_bytes"),
        bodyMaxBytes = bodyMaxBytes,
        attachmentsMaxCount = limits.getInt("attachments_max_count"),
        attachmentMaxBytes = limits.getLong("attachment_max_bytes"),
    )
}

/**
 * Reads from two levels: the file GUID, sent-folder row and attachment count come from result,
 * while delivery counts and per-recipient status come from its nested tell object.
 */
fun parseSendResult(response: String): SendResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    val tell = result.getJSONObject("tell")
    val recipientsJson = tell.getJSONArray("recipients")
    val recipients = buildList {
        for (index in 0 until recipientsJson.length()) {
            // Every recipient must carry all four fields, error included, whether or not it was
            // accepted; raida_status is stored as status.
            val recipient = recipientsJson.getJSONObject(index)
            add(
                SendRecipientStatus(
                    address = recipient.getString("address"),
                    accepted = recipient.getBoolean("accepted"),
                    status = recipient.getInt("raida_status"),
                    error = recipient.getString("error"),
                )
            )
        }
    }
    return SendResult(
        fileGuid = result.getString("file_guid"),
        sentFolderRowId = result.getLong("sent_folder_row_id"),
        attachmentCount = result.getInt("attachment_count"),
        successes = tell.getInt("successes"),
        failures = tell.getInt("failures"),
        retriesQueued = tell.getInt("retries_queued"),
        allAccepted = tell.getBoolean("all_accepted"),
        recipients = recipients,
    )
}

/**
 * Only serial_number is required per contact. Every other field falls back to an empty string, 0,
 * 0L or false when absent.
 */
fun parseContacts(response: String): List<Contact> {
    val contactsJson = requireSuccessfulEnvelope(response)
        .getJSONObject("result")
        .getJSONArray("contacts")
    return buildList {
        for (index in 0 until contactsJson.length()) {
            val contact = contactsJson.getJSONObject(index)
            add(
                Contact(
                    serialNumber = contact.getLong("serial_number"),
                    denomination = contact.optInt("denomination", 0),
                    firstName = contact.optString("first_name"),
                    lastName = contact.optString("last_name"),
                    autoAddress = contact.optString("auto_address"),
                    description = contact.optString("description"),
                    className = contact.optString("class_name"),
                    userNotes = contact.optString("user_notes"),
                    isFavorite = contact.optBoolean("is_favorite", false),
                    trustLevel = contact.optInt("trust_level", 0),
                    inboxFee = contact.optLong("inbox_fee", 0L),
                    sendCount = contact.optLong("send_count", 0L),
                    lastSentAt = contact.optLong("last_sent_at", 0L),
                    createdAt = contact.optLong("created_at", 0L),
                    updatedAt = contact.optLong("updated_at", 0L),
                )
            )
        }
    }
}

/**
 * Both fields are required; this parser is strict like the other result parsers.
 */
fun parseContactAddResult(response: String): ContactAddResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return ContactAddResult(
        serialNumber = result.getLong("serial_number"),
        autoAddress = result.getString("auto_address"),
    )
}

fun parseContactDeleteResult(response: String): ContactDeleteResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return ContactDeleteResult(
        serialNumber = result.getLong("serial_number"),
        deleted = result.getBoolean("deleted"),
    )
}

fun parseContactFavoriteResult(response: String): ContactFavoriteResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return ContactFavoriteResult(
        serialNumber = result.getLong("serial_number"),
        isFavorite = result.getBoolean("is_favorite"),
    )
}

/**
 * Each draft item needs only email_id; the other fields default to empty text, zero or false.
 */
fun parseDraftPage(response: String): DraftPage {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    val draftsJson = result.getJSONArray("drafts")
    val drafts = buildList {
        for (index in 0 until draftsJson.length()) {
            val item = draftsJson.getJSONObject(index)
            add(
                DraftSummary(
                    emailId = item.getString("email_id"),
                    subject = item.optString("subject"),
                    bodyPreview = item.optString("body_preview"),
                    lastModified = item.optLong("last_modified", 0L),
                    recipientCount = item.optInt("recipient_count", 0),
                    isStarred = item.optBoolean("is_starred", false),
                )
            )
        }
    }
    // Page metadata defaults to values taken from the drafts actually parsed. With 3 drafts and no
    // metadata, count, limit and total become 3 and offset becomes 0.
    return DraftPage(
        drafts = drafts,
        count = result.optInt("count", draftsJson.length()),
        limit = result.optInt("limit", draftsJson.length()),
        offset = result.optInt("offset", 0),
        total = result.optInt("total", draftsJson.length()),
    )
}

fun parseDraftSaveResult(response: String): DraftSaveResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return DraftSaveResult(
        emailId = result.getString("email_id"),
        timestamp = result.optLong("timestamp", 0L),
    )
}

/**
 * A missing updated flag is read as true.
 */
fun parseDraftUpdateResult(response: String): DraftUpdateResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return DraftUpdateResult(
        emailId = result.getString("email_id"),
        updated = result.optBoolean("updated", true),
    )
}

/**
 * Message and draft deletes read the same fields but map to separate result types.
 */
fun parseMessageDeleteResult(response: String): MessageDeleteResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return MessageDeleteResult(
        emailId = result.getString("email_id"),
        deleted = result.getBoolean("deleted"),
    )
}

fun parseDraftDeleteResult(response: String): DraftDeleteResult {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return DraftDeleteResult(
        emailId = result.getString("email_id"),
        deleted = result.getBoolean("deleted"),
    )
}

/**
 * Every strict parser goes through this function. On failure, the exception message is the
 * rendered "domain/code: message" text, which the map*Error functions parse later. Malformed JSON
 * throws JSONException instead.
 */
fun requireSuccessfulEnvelope(response: String): JSONObject =
    successfulEnvelope(response) ?: throw IllegalArgumentException(
        renderEnvelopeError(response) ?: "Invalid response envelope"
    )

/**
 * Each summary requires id, folder id, subject, read and starred flags and attachment count;
 * body_preview is optional and becomes empty text.
 */
private fun parseMailSummaries(emails: JSONArray): List<MailMessageSummary> = buildList {
    for (index in 0 until emails.length()) {
        val email = emails.getJSONObject(index)
        add(
            MailMessageSummary(
                emailId = email.getString("email_id"),
                folder = MailFolder.fromId(email.getInt("folder")),
                sender = senderDisplay(email),
                subject = email.getString("subject"),
                bodyPreview = email.optString("body_preview"),
                isRead = email.getBoolean("is_read"),
                isStarred = email.getBoolean("is_starred"),
                timestamp = messageTimestamp(email),
                attachmentCount = email.getInt("attachment_count"),
            )
        )
    }
}

/**
 * Prefers a non-blank sender_address, then a positive sender_sn rendered as "SN 42", and otherwise
 * "Unknown sender". For example, a blank address with sender_sn 0 gives "Unknown sender".
 */
private fun senderDisplay(email: JSONObject): String {
    val senderAddress = email.optString("sender_address").takeIf { it.isNotBlank() }
    if (senderAddress != null) return senderAddress
    val senderSn = email.optLong("sender_sn").takeIf { it > 0 }
    return senderSn?.let { "SN $it" } ?: "Unknown sender"
}

/**
 * Uses received_timestamp when it is positive and otherwise sent_timestamp; if both are missing
 * the result is 0. For example, received 0 and sent 1700 returns 1700.
 */
private fun messageTimestamp(email: JSONObject): Long {
    val received = email.optLong("received_timestamp", 0L)
    val sent = email.optLong("sent_timestamp", 0L)
    return if (received > 0L) received else sent
}



/**
 * Serial number, denomination code and denomination are checked with has(), so an absent field
 * becomes null while a present 0 stays 0. A missing or empty address becomes null.
 */
fun parseIdentitySummary(response: String): IdentitySummary {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return IdentitySummary(
        present = result.getBoolean("present"),
        reason = result.getString("reason"),
        address = result.optString("address").ifEmpty { null },
        serialNumber = result.optLong("serial_number").takeIf { result.has("serial_number") },
        denominationCode = result.optInt("denomination_code").takeIf { result.has("denomination_code") },
        denomination = result.optDouble("denomination").takeIf { result.has("denomination") },
    )
}

/**
 * Uses the same mapping as parseIdentitySummary but returns null for a null response, a not-ok
 * envelope or a missing result object. Malformed JSON, or a result lacking present or reason,
 * still throws.
 */
fun parseIdentitySummaryOrNull(response: String?): IdentitySummary? =
    successfulEnvelope(response)?.optJSONObject("result")?.let { result ->
        IdentitySummary(
            present = result.getBoolean("present"),
            reason = result.getString("reason"),
            address = result.optString("address").ifEmpty { null },
            serialNumber = result.optLong("serial_number").takeIf { result.has("serial_number") },
            denominationCode = result.optInt("denomination_code").takeIf { result.has("denomination_code") },
            denomination = result.optDouble("denomination").takeIf { result.has("denomination") },
        )
    }

fun parseIdentityInstallReceipt(response: String): IdentityInstallReceipt {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return IdentityInstallReceipt(
        address = result.getString("address"),
        serialNumber = result.getLong("serial_number"),
    )
}

/**
 * Maps an identity install failure to user-facing copy by the `domain/code` prefix of its message.
 */
fun mapIdentityInstallError(throwable: Throwable): String {
    // A throwable without a message falls back to its class name. That name has no slash, so it
    // maps to the network text only if it contains "network/", and otherwise to the generic text.
    val message = throwable.message ?: throwable.javaClass.simpleName
    return mapIdentityInstallErrorMessage(message)
}

/**
 * Dispatches on the code between the first slash and the next colon. An unknown or missing code
 * still maps to the network text when the raw message contains "network/" anywhere, ignoring case.
 */
fun mapIdentityInstallErrorMessage(rawMessage: String): String =
    when (identityErrorCode(rawMessage)) {
        "identity_present" -> "An identity is already installed on this device."
        "invalid_params" -> "That locker code format is not valid."
        "locker_not_found" -> "No identity was found for that locker code."
        "download_failed", "transport_unavailable" ->
            "Could not reach the network. Check your connection and try again."
        else ->
            if (rawMessage.contains("network/", ignoreCase = true)) {
                "Could not reach the network. Check your connection and try again."
            } else {
                "Could not install identity. Please try again."
            }
    }

/**
 * A null message becomes empty, so identityErrorCode returns null and the check is false.
 */
fun isIdentityPresentError(throwable: Throwable): Boolean =
    identityErrorCode(throwable.message.orEmpty()) == "identity_present"

/**
 * Extracts the code from "domain/code: message". For example, "wallet/insufficient_funds: Not
 * enough" is split at the first slash and cut at the next colon, giving "insufficient_funds". No
 * slash gives null, no colon keeps the rest of the text, and a blank code gives null. The domain
 * is not checked, so a known code matches under any domain.
 */
fun identityErrorCode(rawMessage: String): String? {
    val slash = rawMessage.indexOf('/')
    if (slash < 0) return null
    val afterSlash = rawMessage.substring(slash + 1)
    val colon = afterSlash.indexOf(':')
    val code = if (colon >= 0) afterSlash.substring(0, colon) else afterSlash
    return code.trim().ifEmpty { null }
}






/**
 * Lenient variant: returns null for a null or not-ok response, but a successful envelope without a
 * valid result object still throws.
 */
fun parseWalletBalance(response: String?): WalletBalance? {
    response ?: return null
    val envelope = JSONObject(response)
    if (!envelope.optBoolean("ok", false)) return null
    val result = envelope.getJSONObject("result")
    return parseWalletBalance(result)
}

/**
 * Reused for nested balance objects in the receipt and heal parsers; all five fields are required.
 */
fun parseWalletBalance(result: JSONObject): WalletBalance {
    return WalletBalance(
        bankCount = result.getLong("bank_count"),
        frackedCount = result.getLong("fracked_count"),
        bankValue = result.getDouble("bank_value"),
        frackedValue = result.getDouble("fracked_value"),
        totalValue = result.getDouble("total_value"),
    )
}

fun parseWalletBalanceRequired(response: String): WalletBalance {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return parseWalletBalance(result)
}

fun parseAddFundsReceipt(response: String): AddFundsReceipt {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return parseAddFundsReceipt(result)
}

/**
 * Expects the balance after the operation, nested under "balance".
 */
fun parseAddFundsReceipt(result: JSONObject): AddFundsReceipt {
    return AddFundsReceipt(
        coinsFound = result.getLong("coins_found"),
        coinsAdded = result.getLong("coins_added"),
        coinsFracked = result.getLong("coins_fracked"),
        balance = parseWalletBalance(result.getJSONObject("balance")),
    )
}

fun parseWalletExportReceipt(response: String): WalletExportReceipt {
    val result = requireSuccessfulEnvelope(response).getJSONObject("result")
    return parseWalletExportReceipt(result)
}

/**
 * The receipt keeps the locker code in plain text; the raw envelope text can be masked separately
 * with scrubWalletExportEnvelope.
 */
fun parseWalletExportReceipt(result: JSONObject): WalletExportReceipt {
    return WalletExportReceipt(
        lockerCode = result.getString("locker_code"),
        valueExported = result.getLong("value_exported"),
        coinsExported = result.getLong("coins_exported"),
        changeMade = result.getBoolean("change_made"),
        balance = parseWalletBalance(result.getJSONObject("balance")),
    )
}

/**
 * Checks "ok" directly instead of calling requireSuccessfulEnvelope. A failed heal therefore
 * throws IllegalArgumentException with a fixed message that has no slash, and mapWalletHealError
 * maps it to the generic heal text.
 */
fun parseWalletHealResult(response: String): WalletHealResult {
    val envelope = JSONObject(response)
    require(envelope.optBoolean("ok", false)) { "Heal response is an error envelope" }
    val result = envelope.getJSONObject("result")
    val wallets = result.getJSONArray("wallets")
    return WalletHealResult(
        stepsCompleted = result.getInt("steps_completed"),
        timedOut = result.getBoolean("timed_out"),
        wallets = buildList {
            for (index in 0 until wallets.length()) {
                val wallet = wallets.getJSONObject(index)
                // Each wallet entry must hold counts.fracked with found and fixed, plus a
                // final_balance object, even when skipped_empty is true.
                val counts = wallet.getJSONObject("counts")
                val fracked = counts.getJSONObject("fracked")
                add(
                    WalletHealSummary(
                        wallet = wallet.getString("wallet"),
                        skippedEmpty = wallet.getBoolean("skipped_empty"),
                        stepsCompleted = wallet.getInt("steps_completed"),
                        timedOut = wallet.getBoolean("timed_out"),
                        frackedFound = fracked.getLong("found"),
                        frackedFixed = fracked.getLong("fixed"),
                        finalBalance = parseWalletBalance(wallet.getJSONObject("final_balance")),
                    ),
                )
            }
        },
    )
}

/** Masks the locker code in a wallet export envelope. */
fun scrubWalletExportEnvelope(response: String): String {
    // Replaces only result.locker_code with "***". Error envelopes and results without that key
    // come back re-serialized with their content unchanged, and malformed input throws
    // JSONException.
    val envelope = JSONObject(response)
    envelope.optJSONObject("result")?.let { result ->
        if (result.has("locker_code")) {
            result.put("locker_code", "***")
        }
    }
    return envelope.toString()
}

/** Formats a CC amount: whole values without decimals, others with up to two (e.g. 2.37). */
fun formatCc(value: Double): String =
    if (value % 1.0 == 0.0) {
        // Whole values are printed without decimals: 3.0 gives "3".
        value.toLong().toString()
    } else {
        // Rounds to two places, then strips trailing zeros and a bare dot. For example, 2.5
        // becomes "2.50" and ends as "2.5"; 1.999 rounds to "2.00" and ends as "2"; 0.001 ends as
        // "0".
        String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
    }

/** An identity coin's value in CC, e.g. "1 CC" or "0.01 CC". */
fun formatIdentityDenomination(value: Double): String = "${formatCc(value)} CC"

/**
 * Returns null when there is no result, no wallets list, or no wallet named exactly "Mail".
 * Otherwise it summarizes that wallet's fracked counts.
 */
fun mailWalletHealthHint(result: WalletHealResult?): String? {
    result ?: return null
    val wallets = result.wallets ?: return null
    val mail = wallets.firstOrNull { it.wallet == "Mail" } ?: return null
    // When all five values are zero, nothing was healed and no coins are held, so no hint is
    // shown. Any single nonzero value, such as one bank coin, produces the hint.
    if (mail.stepsCompleted == 0 && mail.frackedFound == 0L && mail.frackedFixed == 0L &&
        mail.finalBalance.bankCount == 0L && mail.finalBalance.frackedCount == 0L
    ) {
        return null
    }
    // For example, 2 found, 1 fixed and a final frackedCount of 1 give "Mail wallet health: 2
    // fracked found, 1 fixed; 1 remain".
    return "Mail wallet health: ${mail.frackedFound} fracked found, ${mail.frackedFixed} fixed; " +
        "${mail.finalBalance.frackedCount} remain"
}

fun mapWalletAddFundsError(throwable: Throwable): String {
    val message = throwable.message ?: throwable.javaClass.simpleName
    return mapWalletAddFundsErrorMessage(message)
}

/**
 * Uses the same dispatch as the identity mapping but has no identity_present case, and words
 * locker_not_found in terms of funds.
 */
fun mapWalletAddFundsErrorMessage(rawMessage: String): String =
    when (identityErrorCode(rawMessage)) {
        "invalid_params" -> "That locker code format is not valid."
        "locker_not_found" -> "No funds were found for that locker code."
        "download_failed", "transport_unavailable" ->
            "Could not reach the network. Check your connection and try again."
        else ->
            if (rawMessage.contains("network/", ignoreCase = true)) {
                "Could not reach the network. Check your connection and try again."
            } else {
                "Could not add funds. Please try again."
            }
    }

fun mapWalletExportError(throwable: Throwable): String {
    val message = throwable.message ?: throwable.javaClass.simpleName
    return mapWalletExportErrorMessage(message)
}

/**
 * Only this mapping handles insufficient_funds. invalid_params is worded as an amount problem,
 * matching the amount that walletExportRequest sends.
 */
fun mapWalletExportErrorMessage(rawMessage: String): String =
    when (identityErrorCode(rawMessage)) {
        "invalid_params" -> "Enter a positive whole number of CC."
        "insufficient_funds" -> "Not enough funds in your wallet."
        "transport_unavailable", "download_failed" ->
            "Could not reach the network. Check your connection and try again."
        else ->
            if (rawMessage.contains("network/", ignoreCase = true)) {
                "Could not reach the network. Check your connection and try again."
            } else {
                "Could not send funds. Please try again."
            }
    }

fun mapWalletHealError(throwable: Throwable): String {
    val message = throwable.message ?: throwable.javaClass.simpleName
    return mapWalletHealErrorMessage(message)
}

/**
 * invalid_params gives the same text as the fallback, so only network codes or a "network/"
 * message change the wording.
 */
fun mapWalletHealErrorMessage(rawMessage: String): String =
    when (identityErrorCode(rawMessage)) {
        "invalid_params" -> "Could not heal wallet. Please try again."
        "transport_unavailable", "download_failed" ->
            "Could not reach the network. Check your connection and try again."
        else ->
            if (rawMessage.contains("network/", ignoreCase = true)) {
                "Could not reach the network. Check your connection and try again."
            } else {
                "Could not heal wallet. Please try again."
            }
    }
