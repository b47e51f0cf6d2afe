/*
 * Holds the compose screen's state in one StateFlow and turns each user action into an update of
 * that state, plus, where needed, a coroutine that calls the repository. Edits to the address,
 * subject or body restart a debounced autosave that either saves a new draft or updates the known
 * one. A generation counter and a mutex keep stale or overlapping saves from racing. Attachments
 * are copied into a directory tied to the compose session id, and those files are deleted after a
 * successful send, on leaving, or when the model is cleared. Capabilities must load before
 * attaching or sending, since both read the limits.
 */
package global.cloudcoin.qmail

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The debounce delay is a constructor parameter, so the autosave wait can be set per instance; it
 * defaults to the companion constant.
 */
class ComposeViewModel(
    application: Application,
    private val repository: MailboxRepository,
    private val autosaveDebounceMs: Long = DRAFT_AUTOSAVE_DEBOUNCE_MS,
) : AndroidViewModel(application) {
    companion object {
        const val DRAFT_AUTOSAVE_DEBOUNCE_MS = 800L
    }

    /**
     * Starts with limitsLoading true and no limits, so the guard in loadCapabilities does not skip
     * the first call from init.
     */
    private val _state = MutableStateFlow(ComposeUiState(limitsLoading = true))
    val state: StateFlow<ComposeUiState> = _state.asStateFlow()

    private var autosaveJob: Job? = null
    /**
     * Bumped by every edit, send and leave; a debounced save goes ahead only if the value it
     * captured is still current.
     */
    private var draftGeneration = 0
    /**
     * Created on the first attach and reset to null after a send or leave, so files staged in one
     * compose session share one directory.
     */
    private var composeSessionId: String? = null
    // Saves run one at a time, so a save that a cancelled job left running records its draft id
    // before the next save reads it.
    private val draftSaveMutex = Mutex()

    init {
        loadCapabilities()
        loadContacts()
    }

    fun loadCapabilities() {
        val current = _state.value
        // Returns only when a load is marked as running while limits are already present; with
        // limits still null, both the initial call and a retry after failure go through.
        if (current.limitsLoading && current.limits != null) return
        _state.update { it.copy(limitsLoading = true, limitsError = null) }
        viewModelScope.launch {
            // Any exception becomes limitsError, using the message, or the exception's class name
            // when the message is null.
            runCatching { repository.capabilities() }
                .onSuccess { limits -> _state.update { it.copy(limits = limits, limitsLoading = false, limitsError = null) } }
                .onFailure { error ->
                    _state.update { it.copy(limitsLoading = false, limitsError = error.message ?: error::class.java.simpleName) }
                }
        }
    }

    fun loadContacts() {
        viewModelScope.launch {
            // Suggestions are recomputed from whatever is in the To field when the contacts
            // arrive; a failure leaves contacts and suggestions unchanged.
            runCatching { repository.contactsList() }.onSuccess { contacts ->
                _state.update {
                    it.copy(contacts = contacts, suggestions = suggestionsFor(it.to, contacts))
                }
            }
        }
    }

    fun updateTo(value: String) {
        // Clearing error, sendResult and saved hides any past outcome as soon as the user types.
        _state.update {
            it.copy(
                to = value,
                error = null,
                sendResult = null,
                suggestions = suggestionsFor(value, it.contacts),
                saved = false,
            )
        }
        scheduleAutosave()
    }
    fun updateSubject(value: String) {
        _state.update { it.copy(subject = value, error = null, sendResult = null, saved = false) }
        scheduleAutosave()
    }
    fun updateBody(value: String) {
        _state.update { it.copy(body = value, error = null, sendResult = null, saved = false) }
        scheduleAutosave()
    }

    /**
     * The chosen address is merged into the To field by insertRecipientAddress, and suggestions
     * are emptied so the list closes; a blank address is ignored.
     */
    fun selectContactSuggestion(contact: Contact) {
        val address = contact.autoAddress
        if (address.isBlank()) return
        val next = insertRecipientAddress(_state.value.to, address)
        _state.update {
            it.copy(
                to = next,
                error = null,
                sendResult = null,
                suggestions = emptyList(),
                saved = false,
            )
        }
        scheduleAutosave()
    }

    fun attachUris(uris: List<Uri>) {
        val current = _state.value
        // Ignored while staging or sending is running, so only one job at a time changes the
        // attachment list.
        if (current.attaching || current.sending || uris.isEmpty()) return
        val limits = current.limits
        if (limits == null) {
            _state.update { it.copy(error = "capabilities_unavailable: Attachment limits have not loaded") }
            return
        }
        val availableSlots = limits.attachmentsMaxCount - current.attachments.size
        if (availableSlots <= 0) {
            _state.update { it.copy(error = "Attachment limit is ${limits.attachmentsMaxCount} files") }
            return
        }
        // Picks beyond the free slots are dropped. With a maximum of 5, 3 attached and 4 picked,
        // availableSlots is 2, two files are staged, and the truncation message names 2.
        val urisToStage = uris.take(availableSlots)
        val truncationError = uris.size.takeIf { it > availableSlots }?.let {
            "Only the first $availableSlots selected files were attached (${limits.attachmentsMaxCount} maximum)"
        }
        _state.update { it.copy(attaching = true, error = truncationError) }
        viewModelScope.launch {
            val staged = mutableListOf<StagedAttachment>()
            val errors = mutableListOf<String>()
            try {
                val sessionId = composeSessionId ?: UUID.randomUUID().toString().also { composeSessionId = it }
                val sessionDirectory = composeSessionDirectory(getApplication<Application>().filesDir, sessionId)
                // Each uri is staged on the IO dispatcher; if one fails, its message is recorded
                // and the remaining uris are still tried.
                urisToStage.forEach { uri ->
                    runCatching {
                        withContext(
                            Dispatchers.IO,
                            StageComposeAttachment(this@ComposeViewModel, uri, sessionDirectory, limits),
                        )
                    }.onSuccess { staged += it }
                        .onFailure { errors += it.message ?: it::class.java.simpleName }
                }
            } finally {
                // The finally block also runs on cancellation, so attaching is reset and files
                // staged so far are added to the state. The truncation note and per-file errors
                // are joined with newlines, and error becomes null when there are none.
                val combinedError = listOfNotNull(
                    truncationError,
                    errors.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                )
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString("\n")
                _state.update {
                    it.copy(
                        attachments = it.attachments + staged,
                        attaching = false,
                        error = combinedError,
                    )
                }
            }
        }
    }

    fun removeAttachment(id: String) {
        val current = _state.value
        if (current.sending || current.attaching) return
        val attachment = current.attachments.firstOrNull { it.id == id } ?: return
        // The staged copy is deleted before the entry is removed from the state; the result of
        // delete is not checked.
        File(attachment.path).delete()
        _state.update { it.copy(attachments = it.attachments.filterNot { registered -> registered.id == id }, error = null) }
    }

    fun sendMessage() {
        val current = _state.value
        // Sending uses one snapshot of the form, so edits made while the request runs are not sent
        // and are wiped on success.
        if (current.sending || current.attaching) return
        val limits = current.limits
        if (limits == null) {
            _state.update { it.copy(error = "capabilities_unavailable: Send limits have not loaded") }
            return
        }
        val recipients = current.recipients
        val validationError = validateCompose(
            recipients = recipients,
            subject = current.subject,
            body = current.body,
            attachmentCount = current.attachments.size,
            limits = limits,
        )
        if (validationError != null) {
            _state.update { it.copy(error = validationError) }
            return
        }
        // Cancelling the pending autosave and bumping the generation stops a debounced save from
        // starting; persistDraft also returns early while sending is true.
        autosaveJob?.cancel()
        draftGeneration += 1
        _state.update { it.copy(sending = true, error = null, sendResult = null) }
        val attachmentsToSend = current.attachments
        viewModelScope.launch {
            runCatching {
                repository.sendMessage(
                    to = recipients,
                    subject = current.subject,
                    body = current.body,
                    attachments = attachmentsToSend,
                )
            }.onSuccess { result ->
                deleteStagedAttachments(getApplication<Application>().filesDir, composeSessionId, attachmentsToSend)
                composeSessionId = null
                // A failed draft delete is ignored so that a delivered message still clears the
                // form. The id is read now, so a draft whose save was finishing is deleted too.
                _state.value.draftEmailId?.takeIf { it.isNotBlank() }?.let { draftId ->
                    runCatching { repository.draftDelete(draftId) }
                }
                // On success the form, the draft id and the draft flags are reset, and the result
                // is kept in sendResult for the screen.
                _state.update {
                    it.copy(
                        to = "",
                        subject = "",
                        body = "",
                        attachments = emptyList(),
                        sending = false,
                        error = null,
                        sendResult = result,
                        draftEmailId = null,
                        saving = false,
                        saved = false,
                        draftError = null,
                        suggestions = emptyList(),
                    )
                }
            }.onFailure { error ->
                _state.update { it.copy(sending = false, error = error.message ?: error::class.java.simpleName) }
            }
        }
    }

    /**
     * Saves the form as a draft under the mutex, so it waits for any save already running, then
     * deletes staged files and clears the attachments. Address, subject and body stay in the
     * state. onFinished runs after all of this, inside the model's scope.
     */
    fun leaveCompose(onFinished: () -> Unit = {}) {
        if (_state.value.sending || _state.value.attaching) return
        autosaveJob?.cancel()
        draftGeneration += 1
        viewModelScope.launch {
            draftSaveMutex.withLock { persistDraft() }
            deleteStagedAttachments(getApplication<Application>().filesDir, composeSessionId, _state.value.attachments)
            composeSessionId = null
            _state.update {
                it.copy(
                    attachments = emptyList(),
                    error = null,
                    suggestions = emptyList(),
                )
            }
            onFinished()
        }
    }

    fun discardDraft(onFinished: () -> Unit = {}) {
        if (_state.value.sending || _state.value.attaching) return
        // The form is emptied so that leaving saves nothing, then the draft saved so far is deleted
        // and onFinished runs.
        _state.update { it.copy(to = "", subject = "", body = "") }
        // This callback runs only after the save in leaveCompose has finished, so the draftEmailId
        // read here includes an id recorded by a save that completed during leaving.
        leaveCompose {
            viewModelScope.launch {
                // The id is cleared from the state before the delete call, and a failed delete is
                // ignored, so onFinished still runs.
                _state.value.draftEmailId?.takeIf { it.isNotBlank() }?.let { draftId ->
                    _state.update { it.copy(draftEmailId = null, saved = false) }
                    runCatching { repository.draftDelete(draftId) }
                }
                onFinished()
            }
        }
    }

    /**
     * Suggests contacts only for the recipient token currently being typed, as found by
     * currentRecipientToken; an empty token gives no suggestions.
     */
    private fun suggestionsFor(toField: String, contacts: List<Contact>): List<Contact> {
        val query = currentRecipientToken(toField)
        if (query.isEmpty()) return emptyList()
        return filterContactsForAutocomplete(contacts, query)
    }

    /**
     * viewModelScope is being cancelled at this point, so staged files are deleted directly rather
     * than in a coroutine, and no draft is saved.
     */
    override fun onCleared() {
        autosaveJob?.cancel()
        deleteStagedAttachments(getApplication<Application>().filesDir, composeSessionId, _state.value.attachments)
        super.onCleared()
    }

    private fun scheduleAutosave() {
        autosaveJob?.cancel()
        // The pre-increment gives this job the new generation value, which any later edit, send or
        // leave will change.
        val generation = ++draftGeneration
        autosaveJob = viewModelScope.launch {
            delay(autosaveDebounceMs)
            // Skip if another edit, a send or leaving happened during the debounce.
            if (generation != draftGeneration) return@launch
            // Saves run under the mutex, so one save's draft id is in the state before the next
            // save chooses between updating and creating.
            draftSaveMutex.withLock { persistDraft() }
        }
    }

    private suspend fun persistDraft() {
        val current = _state.value
        // Skips while a send is running; the form is read once, so the request matches the form as
        // it is at this moment.
        if (current.sending) return
        val decision = draftAutosaveDecision(
            to = current.to,
            subject = current.subject,
            body = current.body,
            draftEmailId = current.draftEmailId,
        )
        // draftAutosaveDecision decides whether to save at all, and whether to update the known
        // draft or create a new one.
        if (!decision.shouldSave) return
        _state.update { it.copy(saving = true, draftError = null) }
        // A request once sent is not cancelled with the job that sent it: the engine acts on it
        // anyway, so its result (a new draft's id above all) is always recorded.
        if (decision.isUpdate) {
            runCatching {
                withContext(NonCancellable) {
                    repository.draftUpdate(
                        emailId = current.draftEmailId.orEmpty(),
                        subject = current.subject,
                        body = current.body,
                        to = current.to,
                        "",
                    )
                }
            }.onSuccess {
                // saved becomes true only after the update succeeds; any later edit sets it back
                // to false.
                _state.update { it.copy(saving = false, saved = true, draftError = null) }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        saving = false,
                        saved = false,
                        draftError = error.message ?: error::class.java.simpleName,
                    )
                }
            }
        } else {
            runCatching {
                withContext(NonCancellable) {
                    repository.draftSave(
                        subject = current.subject,
                        body = current.body,
                        to = current.to,
                        "",
                    )
                }
            }.onSuccess { result ->
                _state.update {
                    // Storing the returned emailId makes the next save for this form an update of
                    // the same draft rather than a new one.
                    it.copy(
                        draftEmailId = result.emailId,
                        saving = false,
                        saved = true,
                        draftError = null,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        saving = false,
                        saved = false,
                        draftError = error.message ?: error::class.java.simpleName,
                    )
                }
            }
        }
    }
}
