/*
 * Backs a diagnostics and mail screen with one observable DiagnosticState: each public action
 * checks busy flags, sets its own busy flag, sends JSON requests through the app's QmailClient and
 * parses the JSON envelopes into state fields. Every response envelope is also merged into
 * rawEnvelopes under its operation name, so the last raw answer of each operation stays visible.
 * Compose limits come from the capabilities envelope loaded by runDiagnostics, and compose
 * editing, attaching and sending stay blocked or fail until those limits exist. Compose
 * attachments are staged as files in a per-session directory under filesDir, and that directory's
 * session id lives only in this view model.
 */
package global.cloudcoin.qmail

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the screen state and the compose session id; each coroutine runs in viewModelScope and
 * writes state with copy, so later writes build on whatever earlier steps published.
 */
class DiagnosticsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Only this class replaces the state; readers see a new immutable DiagnosticState on each
     * change.
     */
    internal var state by mutableStateOf(DiagnosticState())
        private set

    /**
     * The application must be a QmailApp, otherwise this cast throws while the view model is
     * built.
     */
    private val qmailClient = (application as QmailApp).qmailClient
    /**
     * Names the staging directory for compose attachments; null means no session, and it is
     * cleared only after its staged files have been deleted.
     */
    private var composeSessionId: String? = null

    /**
     * check throws IllegalStateException when cleanupStaging returns false, so the view model
     * cannot be built until that staging cleanup succeeds.
     */
    init {
        check(cleanupStaging(application.filesDir)) {
            "Could not clean abandoned attachment staging"
        }
    }

    /**
     * Returns at once while any of the seven busy flags is set, which also stops two diagnostic
     * runs from overlapping.
     */
    fun runDiagnostics() {
        val current = state
        if (
            current.loading ||
            current.syncing ||
            current.installingIdentity ||
            current.addingFunds ||
            current.exportingFunds ||
            current.healingWallets ||
            current.sending
        ) return

        // Failures are gathered rather than stopping the run. If qmail.folders.counts throws
        // "timeout" and qmail.wallet.balance returns an error envelope, error becomes
        // "qmail.folders.counts: timeout" and the wallet line, joined by a newline.
        viewModelScope.launch {
            state = state.copy(error = null, loading = true)
            val envelopes = mutableMapOf<String, String>()
            val failures = mutableListOf<String>()

            // The outer runCatching catches what is thrown outside the per-operation calls, such
            // as a parse step throwing on a successful envelope with an unexpected shape; that
            // path keeps the envelopes gathered so far.
            runCatching {
                val sdk = ensureSdk()
                // Requests go one after another in DIAGNOSTIC_OPERATIONS order, and one throwing
                // call is recorded and skipped so the remaining operations still run.
                DIAGNOSTIC_OPERATIONS.forEach { operation ->
                    runCatching {
                        executeOnIo(sdk, requestFor(operation))
                    }.onSuccess { envelope ->
                        envelopes[operation] = envelope
                    }.onFailure { error ->
                        failures += "$operation: ${error.message ?: error.javaClass.simpleName}"
                    }
                }
                // A call that returns can still carry an error in its envelope; these are added
                // after the thrown failures, in the order the envelopes were stored.
                envelopes.forEach { (operation, envelope) ->
                    envelopeError(envelope)?.let { failures += "$operation: $it" }
                }

                // Every parser gets the envelope by operation name and may get null when that call
                // threw; rawEnvelopes is merged, so entries of operations that failed this time
                // keep their older value.
                state = state.copy(
                    abiVersion = withContext(Dispatchers.IO, ReadAbiVersion()),
                    limits = parseLimits(envelopes["sdk.capabilities"]),
                    folders = parseFolders(
                        envelopes["qmail.folders.list"],
                        envelopes["qmail.folders.counts"],
                    ),
                    identity = parseIdentitySummaryOrNull(envelopes["qmail.identity.status"]),
                    balance = parseWalletBalance(envelopes["qmail.wallet.balance"]),
                    rawEnvelopes = state.rawEnvelopes + envelopes,
                    error = failures.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    loading = false,
                )
            }.onFailure { error ->
                state = state.copy(
                    abiVersion = runCatching {
                        // The ABI version is still attempted after a failure, but its own failure
                        // is swallowed so the original error message is the one shown.
                        withContext(Dispatchers.IO, ReadAbiVersionAfterFailure())
                    }.getOrNull(),
                    rawEnvelopes = state.rawEnvelopes + envelopes,
                    error = error.message ?: error.javaClass.simpleName,
                    loading = false,
                )
            }
        }
    }

    /**
     * Same busy guard as runDiagnostics; the sync fields are reset first so a previous result,
     * hint or error never shows beside a new sync.
     */
    fun syncNow() {
        val current = state
        if (
            current.loading ||
            current.syncing ||
            current.installingIdentity ||
            current.addingFunds ||
            current.exportingFunds ||
            current.healingWallets ||
            current.sending
        ) return

        viewModelScope.launch {
            state = state.copy(
                syncResult = null,
                syncHint = null,
                syncError = null,
                syncing = true,
            )
            val envelopes = mutableMapOf<String, String>()

            runCatching {
                val sdk = ensureSdk()
                val syncEnvelope = executeOnIo(
                    sdk,
                    requestFor(
                        operation = "qmail.sync.once",
                        params = """{"deadline_ms":30000}""",
                    ),
                )
                // Stored before parsing, so the raw answer is kept even if parsing it throws.
                envelopes["qmail.sync.once"] = syncEnvelope

                val syncJson = JSONObject(syncEnvelope)
                // A missing "ok" counts as failure; only the identity_missing code becomes a hint,
                // and every other error code becomes syncError.
                if (!syncJson.optBoolean("ok", false)) {
                    val errorObject = syncJson.optJSONObject("error")
                    if (errorObject?.optString("code") == "identity_missing") {
                        state = state.copy(syncHint = NO_IDENTITY_HINT)
                    } else {
                        state = state.copy(syncError = envelopeError(syncEnvelope))
                    }
                } else {
                    val syncResult = parseSyncResult(syncJson)
                    var folders = state.folders
                    var messages = state.messages

                    // Counts and the message list are fetched again only when something was
                    // downloaded; otherwise the folders and messages already in state are kept as
                    // they are.
                    if (syncResult.downloadedCount > 0) {
                        val countsEnvelope = executeOnIo(sdk, requestFor("qmail.folders.counts"))
                        val messagesEnvelope = executeOnIo(
                            sdk,
                            requestFor("qmail.messages.list", """{"folder":0,"limit":20}"""),
                        )
                        envelopes["qmail.folders.counts"] = countsEnvelope
                        envelopes["qmail.messages.list"] = messagesEnvelope
                        folders = parseFolderCounts(countsEnvelope)
                        messages = parseMessages(messagesEnvelope)
                        // When both refresh envelopes carry errors, the messages error is written
                        // last and is the one left in syncError.
                        envelopeError(countsEnvelope)?.let { state = state.copy(syncError = it) }
                        envelopeError(messagesEnvelope)?.let { state = state.copy(syncError = it) }
                    }

                    state = state.copy(
                        folders = folders,
                        messages = messages,
                        syncResult = syncResult,
                    )
                }
            }.onFailure { error ->
                state = state.copy(syncError = error.message ?: error.javaClass.simpleName)
            }

            // Runs after both the success and the failure paths, so syncing is always cleared and
            // the envelopes collected before any throw are kept.
            state = state.copy(
                syncing = false,
                rawEnvelopes = state.rawEnvelopes + envelopes,
            )
        }
    }

    /**
     * Ignored while an identity or wallet call is running, so the code sent cannot change
     * underneath it; input is upper-cased and any earlier install error is cleared.
     */
    fun updateLockerCode(value: String) {
        if (state.installingIdentity || state.addingFunds || state.exportingFunds || state.healingWallets) return
        state = state.copy(lockerCode = value.uppercase(), identityInstallError = null)
    }

    /**
     * The code is trimmed before validation and before it is sent.
     */
    fun installIdentity() {
        val current = state
        val lockerCode = current.lockerCode.trim()
        // identity?.present != false returns early when identity is null or present is true, so an
        // install runs only once a status call has reported that no identity is present.
        if (
            current.identity?.present != false ||
            !isLockerCodeValid(lockerCode) ||
            current.installingIdentity ||
            current.addingFunds ||
            current.exportingFunds ||
            current.healingWallets
        ) return

        viewModelScope.launch {
            state = state.copy(
                installingIdentity = true,
                identityInstallError = null,
                identityInstallReceipt = null,
            )
            // Kept outside runCatching so the envelope is still recorded when parsing the result
            // throws.
            var responseEnvelope: String? = null
            runCatching {
                val sdk = ensureSdk()
                val envelope = executeOnIo(sdk, identityInstallRequest(lockerCode))
                responseEnvelope = envelope
                val json = successfulEnvelope(envelope)
                if (json == null) {
                    state = state.copy(identityInstallError = envelopeError(envelope))
                } else {
                    // getJSONObject, getString and getLong throw on a missing field, which lands
                    // in onFailure as identityInstallError.
                    val result = json.getJSONObject("result")
                    state = state.copy(
                        lockerCode = "",
                        identityInstallReceipt = IdentityInstallReceipt(
                            address = result.getString("address"),
                            serialNumber = result.getLong("serial_number"),
                        ),
                    )
                }
            }.onFailure { error ->
                state = state.copy(identityInstallError = error.message ?: error.javaClass.simpleName)
            }

            // installingIdentity must be cleared before the runDiagnostics call below, since
            // runDiagnostics returns early while that flag is set.
            state = state.copy(
                installingIdentity = false,
                rawEnvelopes = responseEnvelope?.let {
                    state.rawEnvelopes + ("qmail.identity.install" to it)
                } ?: state.rawEnvelopes,
            )
            // A successful install starts a full diagnostics run, which refreshes identity,
            // balance and the other fields.
            if (state.identityInstallReceipt != null) runDiagnostics()
        }
    }

    /**
     * Blocked by walletUiBusy, so the code cannot change during any running operation.
     */
    fun updateAddFundsLockerCode(value: String) {
        if (walletUiBusy()) return
        state = state.copy(addFundsLockerCode = value.uppercase(), addFundsError = null)
    }

    fun addFunds() {
        val current = state
        val lockerCode = current.addFundsLockerCode.trim()
        // Both checks come before launching, so an invalid code or a busy screen changes nothing
        // in state.
        if (!isLockerCodeValid(lockerCode) || walletUiBusy()) return

        viewModelScope.launch {
            state = state.copy(
                addingFunds = true,
                addFundsError = null,
                addFundsReceipt = null,
            )
            var responseEnvelope: String? = null
            runCatching {
                val sdk = ensureSdk()
                val envelope = executeOnIo(sdk, walletAddFundsRequest(lockerCode))
                responseEnvelope = envelope
                val json = successfulEnvelope(envelope)
                if (json == null) {
                    state = state.copy(addFundsError = envelopeError(envelope))
                } else {
                    // The receipt's balance replaces the shown balance directly, without a
                    // separate balance request.
                    val receipt = parseAddFundsReceipt(json.getJSONObject("result"))
                    state = state.copy(
                        balance = receipt.balance,
                        addFundsLockerCode = "",
                        addFundsReceipt = receipt,
                    )
                }
            }.onFailure { error ->
                state = state.copy(addFundsError = error.message ?: error.javaClass.simpleName)
            }

            state = state.copy(
                addingFunds = false,
                rawEnvelopes = responseEnvelope?.let {
                    state.rawEnvelopes + ("qmail.wallet.add_funds" to it)
                } ?: state.rawEnvelopes,
            )
        }
    }

    /**
     * Only all-digit input is accepted; an empty string passes because all is true for it, which
     * lets the field be cleared.
     */
    fun updateExportAmount(value: String) {
        if (walletUiBusy()) return
        if (value.all(Char::isDigit)) state = state.copy(exportAmount = value, exportError = null)
    }

    fun exportFunds() {
        // toIntOrNull turns "", "0" and digit strings too large for Int into an error: "" and
        // too-large values give null, "0" fails the positive check.
        val amount = state.exportAmount.toIntOrNull()
        if (amount == null || amount <= 0) {
            state = state.copy(exportError = "Amount must be a positive whole CC value")
            return
        }
        // The amount check runs before the busy check, so an invalid amount shows its error even
        // while busy.
        if (walletUiBusy()) return

        viewModelScope.launch {
            state = state.copy(
                exportingFunds = true,
                exportError = null,
                walletExportReceipt = null,
            )
            var responseEnvelope: String? = null
            runCatching {
                val sdk = ensureSdk()
                val envelope = executeOnIo(sdk, walletExportRequest(amount))
                responseEnvelope = envelope
                val json = successfulEnvelope(envelope)
                if (json == null) {
                    state = state.copy(exportError = envelopeError(envelope))
                } else {
                    // The receipt's balance replaces the shown balance, and the amount field is
                    // cleared only on success.
                    val receipt = parseWalletExportReceipt(json.getJSONObject("result"))
                    state = state.copy(
                        balance = receipt.balance,
                        exportAmount = "",
                        walletExportReceipt = receipt,
                    )
                }
            }.onFailure { error ->
                state = state.copy(exportError = error.message ?: error.javaClass.simpleName)
            }

            state = state.copy(
                exportingFunds = false,
                rawEnvelopes = responseEnvelope?.let {
                    // The export envelope is kept only in the form returned by
                    // scrubWalletExportEnvelope, not as received.
                    state.rawEnvelopes + (
                        "qmail.wallet.export" to scrubWalletExportEnvelope(it)
                    )
                } ?: state.rawEnvelopes,
            )
        }
    }

    /**
     * Heals, then on success refreshes balance and identity so state reflects the healed wallets.
     */
    fun healWallets() {
        if (walletUiBusy()) return

        viewModelScope.launch {
            state = state.copy(
                healingWallets = true,
                healError = null,
                walletHealResult = null,
            )
            val envelopes = mutableMapOf<String, String>()
            runCatching {
                val sdk = ensureSdk()
                val healEnvelope = executeOnIo(sdk, walletHealRequest())
                envelopes["qmail.wallet.heal"] = healEnvelope

                // On an unsuccessful heal envelope nothing else is requested and only healError is
                // set.
                if (successfulEnvelope(healEnvelope) == null) {
                    state = state.copy(healError = envelopeError(healEnvelope))
                } else {
                    // The heal result is parsed before the refresh calls, so a throw here skips
                    // them and lands in healError.
                    val healResult = parseWalletHealResult(healEnvelope)
                    val balanceEnvelope = executeOnIo(sdk, requestFor("qmail.wallet.balance"))
                    val identityEnvelope = executeOnIo(sdk, requestFor("qmail.identity.status"))
                    envelopes["qmail.wallet.balance"] = balanceEnvelope
                    envelopes["qmail.identity.status"] = identityEnvelope

                    val balance = parseWalletBalance(balanceEnvelope)
                    val identity = parseIdentitySummaryOrNull(identityEnvelope)
                    // Refresh errors are shown as healError while the heal result is still
                    // published, so a heal can appear together with an error line.
                    val refreshFailures = listOfNotNull(
                        envelopeError(balanceEnvelope),
                        envelopeError(identityEnvelope),
                    )
                    state = state.copy(
                        balance = balance,
                        identity = identity,
                        walletHealResult = healResult,
                        healError = refreshFailures.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    )
                }
            }.onFailure { error ->
                state = state.copy(healError = error.message ?: error.javaClass.simpleName)
            }

            state = state.copy(
                healingWallets = false,
                rawEnvelopes = state.rawEnvelopes + envelopes,
            )
        }
    }

    /**
     * Hides only the export receipt; the balance it carried stays in state.
     */
    fun dismissWalletExportReceipt() {
        state = state.copy(walletExportReceipt = null)
    }

    /**
     * A second open is ignored while the current detail's body is still loading; once the body has
     * arrived another message may be opened while attachments are still listed.
     */
    fun openMessage(message: InboxMessage) {
        val existing = state.messageDetail
        if (existing?.loading == true) return
        // A blank detail is published at once so the screen can show the subject and loading
        // markers before any request returns.
        state = state.copy(
            messageDetail = MessageDetail(
                emailId = message.emailId,
                subject = message.subject,
                body = "",
                loading = true,
                attachmentsLoading = true,
            ),
        )
        viewModelScope.launch {
            val envelopes = mutableMapOf<String, String>()
            runCatching {
                val sdk = ensureSdk()
                val getRequest = JSONObject()
                    .put("email_id", message.emailId)
                    .toString()
                val bodyEnvelope = executeOnIo(
                    sdk,
                    requestFor("qmail.messages.get", getRequest),
                )
                envelopes["qmail.messages.get"] = bodyEnvelope
                val bodyJson = successfulEnvelope(bodyEnvelope)
                val bodyError = envelopeError(bodyEnvelope)
                // The body is published before attachments are listed, so the text appears without
                // waiting for the second call; each answer lands only in the detail of the message
                // it was asked for, which another open may have replaced meanwhile.
                if (state.messageDetail?.emailId == message.emailId) state = state.copy(
                    messageDetail = state.messageDetail?.copy(
                        body = bodyJson?.getJSONObject("result")?.optString("body").orEmpty(),
                        loading = false,
                        error = bodyError,
                    ),
                )

                // The attachments request runs only after the body request returned; if the body
                // call throws, attachments are never requested and the failure path clears both
                // loading markers.
                val listRequest = JSONObject()
                    .put("email_id", message.emailId)
                    .toString()
                val attachmentsEnvelope = executeOnIo(
                    sdk,
                    requestFor("qmail.attachments.list", listRequest),
                )
                envelopes["qmail.attachments.list"] = attachmentsEnvelope
                // parseListedAttachments gets the envelope whether or not it succeeded, and any
                // envelope error is kept separately as attachmentError.
                if (state.messageDetail?.emailId == message.emailId) state = state.copy(
                    messageDetail = state.messageDetail?.copy(
                        attachments = parseListedAttachments(attachmentsEnvelope),
                        attachmentsLoading = false,
                        attachmentError = envelopeError(attachmentsEnvelope),
                    ),
                )
            }.onFailure { error ->
                if (state.messageDetail?.emailId == message.emailId) state = state.copy(
                    messageDetail = state.messageDetail?.copy(
                        loading = false,
                        error = error.message ?: error.javaClass.simpleName,
                        attachmentsLoading = false,
                    ),
                )
            }
            // Envelopes are merged even when the detail was dismissed or replaced, since this
            // write does not depend on the open message.
            state = state.copy(rawEnvelopes = state.rawEnvelopes + envelopes)
        }
    }

    /**
     * Uses the detail captured here for emailId, so the request targets the message that was open
     * when the export began.
     */
    fun exportAttachment(attachment: ListedAttachment) {
        val detail = state.messageDetail ?: return
        // Only one attachment export at a time; exportingAttachmentId also blocks dismissMessage
        // until the export finishes.
        if (detail.exportingAttachmentId != null) return
        state = state.copy(
            messageDetail = detail.copy(
                attachmentError = null,
                exportingAttachmentId = attachment.id,
                exportedAttachment = null,
            ),
        )
        viewModelScope.launch {
            var envelope: String? = null
            var prepared: File? = null
            runCatching {
                // prepared is set as soon as the destination is known, so the failure path can
                // delete it; if building the destination throws, prepared stays null and nothing
                // is deleted.
                val destination = attachmentExportDestination(
                    getApplication<Application>().filesDir,
                    detail.emailId,
                    attachment.name,
                ).also { prepared = it }
                // The destination is prepared on the IO dispatcher before the SDK is asked to
                // write to dest_path; on an error envelope or a failed request the partly written
                // file is deleted below.
                withContext(Dispatchers.IO, PrepareExportDestination(destination))
                val request = JSONObject()
                    .put("email_id", detail.emailId)
                    .put("attachment_id", attachment.id)
                    .put("dest_path", destination.absolutePath)
                    .put("deadline_ms", ATTACHMENT_EXPORT_DEADLINE_MS)
                val response = executeOnIo(
                    ensureSdk(),
                    requestFor("qmail.attachments.export", request.toString()),
                )
                envelope = response
                val error = envelopeError(response)
                // An error envelope removes the destination file and clears the exporting marker,
                // leaving exportedAttachment null.
                if (error != null) {
                    destination.delete()
                    state = state.copy(
                        messageDetail = state.messageDetail?.copy(
                            exportingAttachmentId = null,
                            attachmentError = error,
                        ),
                    )
                } else {
                    state = state.copy(
                        messageDetail = state.messageDetail?.copy(
                            exportingAttachmentId = null,
                            exportedAttachment = ExportedAttachment(
                                attachment = attachment,
                                filePath = destination.absolutePath,
                            ),
                        ),
                    )
                }
            }.onFailure { error ->
                prepared?.delete()
                state = state.copy(
                    messageDetail = state.messageDetail?.copy(
                        exportingAttachmentId = null,
                        attachmentError = error.message ?: error.javaClass.simpleName,
                    ),
                )
            }
            // Recorded only when the request returned; a throw before the response leaves
            // rawEnvelopes unchanged.
            envelope?.let {
                state = state.copy(rawEnvelopes = state.rawEnvelopes + ("qmail.attachments.export" to it))
            }
        }
    }

    /**
     * Needs an exported attachment; without one, or without an open detail, nothing happens.
     */
    fun requestAttachmentAction(type: AttachmentActionType) {
        val detail = state.messageDetail ?: return
        val attachment = detail.exportedAttachment ?: return
        // Exactly one of pendingAction and warningAction is set: a dangerous attachment yields
        // only warningAction, any other only pendingAction.
        val action = AttachmentAction(type, attachment)
        // Dangerous attachments need confirmation before the action runs.
        state = state.copy(
            messageDetail = detail.copy(
                pendingAction = action.takeUnless { attachment.attachment.dangerous },
                warningAction = action.takeIf { attachment.attachment.dangerous },
            ),
        )
    }

    /**
     * Moves the warned action to pendingAction; with no warning pending this sets pendingAction to
     * null.
     */
    fun confirmDangerousAction() {
        val detail = state.messageDetail ?: return
        state = state.copy(
            messageDetail = detail.copy(
                pendingAction = detail.warningAction,
                warningAction = null,
            ),
        )
    }

    /**
     * Drops the warning without running it; pendingAction is left as it was.
     */
    fun cancelDangerousAction() {
        state = state.copy(
            messageDetail = state.messageDetail?.copy(warningAction = null),
        )
    }

    /**
     * Clears the exported file from the detail; the file itself is not deleted here.
     */
    fun dismissExportedAttachment() {
        state = state.copy(
            messageDetail = state.messageDetail?.copy(exportedAttachment = null),
        )
    }

    /**
     * Called once a pending action has been launched; a null error also clears any earlier
     * attachment error.
     */
    fun attachmentActionLaunched(error: String? = null) {
        state = state.copy(
            messageDetail = state.messageDetail?.copy(attachmentError = error, pendingAction = null),
        )
    }

    /**
     * Dismissal is refused while an attachment export runs, so the export's result always has a
     * detail to land in.
     */
    fun dismissMessage() {
        if (state.messageDetail?.exportingAttachmentId != null) return
        state = state.copy(messageDetail = null)
    }

    /**
     * An existing session id is kept, so reopening compose reuses the same staging directory and
     * its staged files.
     */
    fun openCompose() {
        if (composeSessionId == null) {
            composeSessionId = UUID.randomUUID().toString()
        }
        state = state.copy(composeOpen = true, composeError = null)
    }

    /**
     * Refused while sending or attaching, since those coroutines still use the staged files and
     * the session id.
     */
    fun closeCompose() {
        if (state.sending || state.attaching) return
        // Staged files are deleted before composeSessionId is cleared, because the deletion helper
        // receives the current session id.
        deleteStagedAttachments(state.composeAttachments)
        composeSessionId = null
        state = state.copy(
            composeOpen = false,
            composeAttachments = emptyList(),
            composeError = null,
        )
    }

    /**
     * Takes as many URIs as free attachment slots allow and stages each one on Dispatchers.IO.
     */
    fun attachUris(uris: List<Uri>) {
        if (state.attaching || uris.isEmpty()) return
        val limits = composeLimits()
        // Without loaded limits nothing is staged, because the count and size caps are unknown.
        if (limits == null) {
            state = state.copy(composeError = "capabilities_unavailable: Attachment limits have not loaded")
            return
        }
        // With attachmentsMaxCount 5 and 3 already staged, remaining is 2; if 4 URIs are picked,
        // the first 2 are staged and countError reads "Only the first 2 selected files were
        // attached (5 maximum)".
        val remaining = limits.attachmentsMaxCount - state.composeAttachments.size
        if (remaining <= 0) {
            state = state.copy(
                composeError = "Attachment limit is ${limits.attachmentsMaxCount} files",
            )
            return
        }
        val selected = uris.take(remaining)
        val countError = if (uris.size > selected.size) {
            "Only the first ${selected.size} selected files were attached " +
                "(${limits.attachmentsMaxCount} maximum)"
        } else {
            null
        }
        // attaching is set before launching so a second call returns early.
        state = state.copy(attaching = true, composeError = countError)

        viewModelScope.launch {
            val staged = mutableListOf<StagedAttachment>()
            val failures = mutableListOf<String>()
            try {
                // A session id is created here when compose was never opened, so staged files
                // always have a directory.
                val sessionId = composeSessionId ?: UUID.randomUUID().toString().also {
                    composeSessionId = it
                }
                val directory = composeSessionDirectory(getApplication<Application>().filesDir, sessionId)
                // Each URI is staged on its own; one failure is recorded and the rest still get
                // staged.
                selected.forEach { uri ->
                    runCatching {
                        staged += withContext(
                            Dispatchers.IO,
                            StageDiagnosticsAttachment(this@DiagnosticsViewModel, uri, directory, limits),
                        )
                    }.onFailure { error ->
                        failures += error.message ?: error.javaClass.simpleName
                    }
                }
            } finally {
                // The finally block clears attaching and publishes whatever was staged even when
                // the loop exits early; the count note and the staging failures are joined by
                // newlines.
                val errors = listOfNotNull(
                    countError,
                    failures.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                )
                state = state.copy(
                    attaching = false,
                    composeAttachments = state.composeAttachments + staged,
                    composeError = errors.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                )
            }
        }
    }

    /**
     * Refused while sending or attaching; an unknown id does nothing.
     */
    fun removeAttachment(id: String) {
        if (state.sending || state.attaching) return
        val attachment = state.composeAttachments.firstOrNull { it.id == id } ?: return
        // The staged file is deleted before the entry leaves the list, and the result of delete is
        // not checked.
        File(attachment.path).delete()
        state = state.copy(
            composeAttachments = state.composeAttachments.filterNot { it.id == id },
            composeError = null,
        )
    }

    /**
     * Passes the current session id, so it has to run before composeSessionId is cleared.
     */
    private fun deleteStagedAttachments(attachments: List<StagedAttachment>) {
        deleteStagedAttachments(getApplication<Application>().filesDir, composeSessionId, attachments)
    }

    /**
     * The recipient text is stored as typed; it is parsed only when counting, validating or
     * sending.
     */
    fun updateComposeTo(value: String) {
        state = state.copy(composeTo = value, composeError = null)
    }

    fun updateComposeSubject(value: String) {
        val limits = composeLimits() ?: return
        // An edit whose utf8Size exceeds the limit is dropped and the field keeps its old value;
        // while limits are missing every subject edit is ignored.
        if (value.utf8Size() <= limits.subjectMaxBytes) state = state.copy(composeSubject = value, composeError = null)
    }

    /**
     * Same rule as the subject, using bodyMaxBytes, which may be the attachment byte limit.
     */
    fun updateComposeBody(value: String) {
        val limits = composeLimits() ?: return
        if (value.utf8Size() <= limits.bodyMaxBytes) state = state.copy(composeBody = value, composeError = null)
    }

    /**
     * Validation runs before launching, so an invalid message sets only composeError and never
     * sets sending.
     */
    fun sendMessage() {
        if (state.sending || state.attaching) return
        val limits = composeLimits()
        if (limits == null) {
            state = state.copy(composeError = "capabilities_unavailable: Send limits have not loaded")
            return
        }
        val recipients = parseRecipients(state.composeTo)
        validateCompose(
            recipients,
            state.composeSubject,
            state.composeBody,
            state.composeAttachments.size,
            limits,
        )?.let { error ->
            state = state.copy(composeError = error)
            return
        }

        viewModelScope.launch {
            state = state.copy(composeError = null, sending = true)
            val envelopes = mutableMapOf<String, String>()
            // The attachment list is taken once, so exactly the files named in the request are the
            // ones deleted after a successful send.
            val sentAttachments = state.composeAttachments
            runCatching {
                val request = JSONObject()
                    .put("to", JSONArray(recipients))
                    .put("subject", state.composeSubject)
                    .put("body", state.composeBody)
                // The attachments field is left out entirely when nothing is staged.
                if (sentAttachments.isNotEmpty()) {
                    val paths = JSONArray()
                    sentAttachments.forEach { attachment ->
                        paths.put(
                            JSONObject()
                                .put("path", attachment.path)
                                .put("name", attachment.name),
                        )
                    }
                    request.put("attachments", paths)
                }
                val sendEnvelope = executeOnIo(
                    ensureSdk(),
                    requestFor("qmail.messages.send", request.toString()),
                )
                envelopes["qmail.messages.send"] = sendEnvelope
                // A response that is not JSON throws here and shows up as an sdk_error compose
                // error.
                val sendJson = JSONObject(sendEnvelope)
                if (sendJson.optBoolean("ok", false)) {
                    // The receipt is parsed before any file is deleted, so a malformed receipt
                    // leaves compose open with its staged files.
                    val receipt = parseSendReceipt(sendJson)
                    // Staged files are deleted before the session id is dropped, for the same
                    // reason as in closeCompose.
                    deleteStagedAttachments(sentAttachments)
                    composeSessionId = null
                    state = state.copy(
                        composeOpen = false,
                        composeTo = "",
                        composeSubject = "",
                        composeBody = "",
                        composeAttachments = emptyList(),
                        composeError = null,
                        sendReceipt = receipt,
                    )

                    // Compose is already closed at this point, so a failed folder refresh goes to
                    // the general error and does not undo the send.
                    runCatching {
                        executeOnIo(ensureSdk(), requestFor("qmail.folders.counts"))
                    }.onSuccess { countsEnvelope ->
                        envelopes["qmail.folders.counts"] = countsEnvelope
                        state = state.copy(folders = parseFolderCounts(countsEnvelope))
                    }.onFailure { error ->
                        state = state.copy(
                            error = "Folder refresh after send: " +
                                (error.message ?: error.javaClass.simpleName),
                        )
                    }
                } else {
                    // A failed send keeps compose open with all fields and staged files, so it can
                    // be retried.
                    state = state.copy(composeError = envelopeError(sendEnvelope))
                }
            }.onFailure { error ->
                state = state.copy(
                    composeError = "sdk_error: ${error.message ?: error.javaClass.simpleName}",
                )
            }

            // sending is cleared on every path, and the envelopes collected so far are kept.
            state = state.copy(
                sending = false,
                rawEnvelopes = state.rawEnvelopes + envelopes,
            )
        }
    }

    /**
     * Builds the limits from the capabilities list; any missing required key makes the whole
     * result null, which blocks compose editing and sending.
     */
    fun composeLimits(): ComposeLimits? {
        val limits = state.limits.toMap()
        return ComposeLimits(
            recipientsMax = (limits["recipients_max"] ?: return null).toInt(),
            subjectMaxBytes = (limits["subject_max_bytes"] ?: return null).toInt(),
            // Without a body limit the attachment size limit is used instead.
            bodyMaxBytes = limits["body_max_bytes"]
                ?: limits["attachment_max_bytes"]
                ?: return null,
            attachmentsMaxCount = (limits["attachments_max_count"] ?: return null).toInt(),
            attachmentMaxBytes = limits["attachment_max_bytes"] ?: return null,
        )
    }

    /**
     * Counts recipients with the same parser that sendMessage uses.
     */
    fun parsedRecipientCount(): Int = parseRecipients(state.composeTo).size

    /**
     * Gives the same answer sendMessage would, without sending, or a loading message while limits
     * are missing.
     */
    fun composeValidationError(): String? {
        val limits = composeLimits() ?: return "Send limits are loading"
        return validateCompose(
            parseRecipients(state.composeTo),
            state.composeSubject,
            state.composeBody,
            state.composeAttachments.size,
            limits,
        )
    }

    /**
     * Always returns the client taken from the application.
     */
    private suspend fun ensureSdk(): QmailClient = qmailClient

    private suspend fun executeOnIo(sdk: QmailClient, request: String): String =
        sdk.executeRaw(request)

    /**
     * A missing or unsuccessful capabilities envelope gives an empty list, and composeLimits then
     * returns null.
     */
    private fun parseLimits(response: String?): List<Pair<String, Long>> {
        val json = successfulEnvelope(response) ?: return emptyList()
        // A successful envelope lacking result or limits throws here, which sends runDiagnostics
        // into its failure path.
        val limits = json.getJSONObject("result").getJSONObject("limits")
        // Each value is read with getLong, so a value that cannot be read as a number throws; the
        // list is ordered by LimitNameComparator, not by the order of keys in the JSON.
        return limits.keys().asSequence()
            .map { key -> key to limits.getLong(key) }
            .sortedWith(LimitNameComparator())
            .toList()
    }

    /**
     * Every field is read with a throwing getter, so a missing field ends the sync in syncError.
     */
    private fun parseSyncResult(envelope: JSONObject): DiagnosticsSyncResult {
        val result = envelope.getJSONObject("result")
        val serversJson = result.getJSONArray("servers")
        // The server statuses keep the order of the servers array.
        val servers = List(serversJson.length()) { index ->
            val server = serversJson.getJSONObject(index)
            ServerStatus(
                raidaId = server.getInt("raida_id"),
                attempted = server.getBoolean("attempted"),
                reachable = server.getBoolean("reachable"),
                timedOut = server.getBoolean("timed_out"),
                resultCode = server.getInt("result_code"),
            )
        }
        return DiagnosticsSyncResult(
            newMailCount = result.getInt("new_mail_count"),
            downloadedCount = result.getInt("downloaded_count"),
            timedOut = result.getBoolean("timed_out"),
            servers = servers,
        )
    }

    /**
     * Reads the receipt from result and its nested tell object; any missing field throws and
     * sendMessage reports it as sdk_error.
     */
    private fun parseSendReceipt(envelope: JSONObject): SendReceipt {
        val result = envelope.getJSONObject("result")
        val tell = result.getJSONObject("tell")
        val recipientsJson = tell.getJSONArray("recipients")
        val recipients = List(recipientsJson.length()) { index ->
            val recipient = recipientsJson.getJSONObject(index)
            TellRecipient(
                address = recipient.getString("address"),
                accepted = recipient.getBoolean("accepted"),
                status = recipient.getInt("raida_status"),
                error = recipient.getString("error"),
            )
        }
        // fileGuid comes from result, the counts and flags from tell.
        return SendReceipt(
            fileGuid = result.getString("file_guid"),
            successes = tell.getInt("successes"),
            failures = tell.getInt("failures"),
            retriesQueued = tell.getInt("retries_queued"),
            allAccepted = tell.getBoolean("all_accepted"),
            recipients = recipients,
        )
    }

    /**
     * Checks the same seven flags as the runDiagnostics guard; wallet edits and actions are
     * refused while any of them is set.
     */
    private fun walletUiBusy(): Boolean {
        val current = state
        return current.loading ||
            current.syncing ||
            current.sending ||
            current.installingIdentity ||
            current.addingFunds ||
            current.exportingFunds ||
            current.healingWallets
    }

    companion object {
        private const val NO_IDENTITY_HINT = "No identity provisioned - see docs"

        /**
         * The order of this list sets the request order and the order of failure lines, and the
         * names must match the keys the parsers read in runDiagnostics.
         */
        private val DIAGNOSTIC_OPERATIONS = listOf(
            "sdk.capabilities",
            "qmail.folders.list",
            "qmail.folders.counts",
            "qmail.identity.status",
            "qmail.wallet.balance",
        )
    }
}
