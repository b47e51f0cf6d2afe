/*
 * Holds the state of a single message's detail screen and runs loading, deleting and attachment
 * opening through MailboxRepository. Every operation writes into one MutableStateFlow of
 * MessageDetailUiState, which the screen reads through state. Busy flags in that state (loading,
 * attachmentsLoading, deleting, exportingAttachmentId) make some calls return early while another
 * operation is running. refresh starts from init and fetches the message, then its attachments.
 * Opening an attachment exports it to a file, then hands the screen a pending action that it must
 * report back through attachmentActionLaunched.
 */
package global.cloudcoin.qmail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MessageDetailViewModel(
    application: Application,
    internal val repository: MailboxRepository,
    internal val emailId: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AndroidViewModel(application) {
    /**
     * Internal, so other code in the module can read and write this flow directly.
     */
    internal val _state = MutableStateFlow(
        MessageDetailUiState(emailId = emailId),
    )
    val state: StateFlow<MessageDetailUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        val current = _state.value
        // Returns early while a load, export or delete is running, so a reload cannot replace the
        // message in the middle of that operation.
        if (current.loading || current.attachmentsLoading ||
            current.exportingAttachmentId != null || current.deleting
        ) {
            return
        }

        _state.update {
            it.copy(
                loading = true,
                attachmentsLoading = true,
                error = null,
                attachmentsError = null,
            )
        }

        // Both fetches run one after the other in the same coroutine. A getMessage failure is
        // stored in error but does not stop the attachment fetch.
        viewModelScope.launch {
            runCatching { repository.getMessage(emailId) }
                .onSuccess { message ->
                    _state.update { it.copy(loading = false, message = message) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loading = false,
                            error = error.message ?: error.javaClass.simpleName,
                        )
                    }
                }

            runCatching { repository.listAttachments(emailId) }
                .onSuccess { attachments ->
                    _state.update {
                        it.copy(
                            attachmentsLoading = false,
                            attachments = attachments,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            attachmentsLoading = false,
                            attachmentsError = error.message ?: error.javaClass.simpleName,
                        )
                    }
                }
        }
    }

    /** Messages already in the trash need a confirmation before they are deleted permanently. */
    fun requestDelete() {
        val current = _state.value
        // Does nothing until a message has loaded. This check also lets current.message be used as
        // non-null below.
        if (current.deleting || current.exportingAttachmentId != null || current.message == null) return

        // A message already in the trash only raises the confirmation flag. Clearing deleteError
        // stops an old failure from showing next to the dialog.
        if (current.message.folder == MailFolder.TRASH) {
            _state.update { it.copy(deleteError = null, showPermanentDeleteConfirm = true) }
            return
        }
        performDelete(permanent = false)
    }

    fun cancelPermanentDelete() {
        if (_state.value.deleting) return
        _state.update { it.copy(showPermanentDeleteConfirm = false) }
    }

    fun confirmPermanentDelete() {
        val current = _state.value
        if (current.deleting) return
        // Checks the folder again, so a confirmation for a missing or non-trash message does
        // nothing.
        if (current.message?.folder != MailFolder.TRASH) return

        _state.update { it.copy(showPermanentDeleteConfirm = false) }
        performDelete(permanent = true)
    }

    private fun performDelete(permanent: Boolean) {
        if (_state.value.deleting) return

        _state.update {
            it.copy(
                deleting = true,
                deleteError = null,
                showPermanentDeleteConfirm = false,
            )
        }

        // The delete itself runs as the PerformMessageDelete block, which receives the permanent
        // flag and this view model.
        viewModelScope.launch(block = PerformMessageDelete(permanent, this))
    }

    /** Exports the attachment into private storage and prepares the action that opens it. */
    fun openAttachment(attachment: ListedAttachment) {
        val current = _state.value
        if (current.exportingAttachmentId != null || current.deleting) return

        // Clears the previous export result, warning and errors, so the screen shows only this
        // attachment's outcome.
        _state.update {
            it.copy(
                exportingAttachmentId = attachment.id,
                actionError = null,
                actionErrorAttachmentId = null,
                exportedAttachment = null,
                warningAction = null,
                actionToLaunch = null,
            )
        }

        viewModelScope.launch {
            // The catch block reads this reference. It still holds null if the failure happened
            // before a target path was chosen.
            val destination = AtomicReference<File?>(null)
            try {
                val privateFilesDir = getApplication<Application>().filesDir
                val target = attachmentExportDestination(
                    filesDir = privateFilesDir,
                    emailId = emailId,
                    attachmentName = attachment.name,
                )
                destination.set(target)
                withContext(ioDispatcher) {
                    val parent = target.parentFile
                    // error() throws IllegalStateException when there is no parent directory or it
                    // cannot be created. The catch below turns that into actionError.
                    if (parent == null || (!parent.isDirectory && !parent.mkdirs())) {
                        error("Could not create ${parent?.absolutePath}")
                    }
                    // Remove any earlier export at this path before writing the new one.
                    target.delete()
                }
                repository.exportAttachment(
                    emailId = emailId,
                    attachmentId = attachment.id,
                    destinationPath = target.absolutePath,
                )
                val exported = ExportedAttachment(attachment = attachment, filePath = target.absolutePath)
                val action = AttachmentAction(AttachmentActionType.OPEN, exported)
                // A dangerous attachment waits in warningAction until confirmDangerousAction moves
                // it to actionToLaunch. Any other attachment goes straight to actionToLaunch. Only
                // one of the two is set.
                _state.update {
                    it.copy(
                        exportingAttachmentId = null,
                        exportedAttachment = exported,
                        warningAction = action.takeIf { attachment.dangerous },
                        actionToLaunch = action.takeIf { !attachment.dangerous },
                    )
                }
            } catch (error: Throwable) {
                // Runs DeleteFailedExport on the IO dispatcher with whatever path was recorded
                // before the failure.
                withContext(ioDispatcher, DeleteFailedExport(destination))
                _state.update {
                    it.copy(
                        exportingAttachmentId = null,
                        actionError = error.message ?: error.javaClass.simpleName,
                        actionErrorAttachmentId = attachment.id,
                    )
                }
            }
        }
    }

    fun confirmDangerousAction() {
        // Does nothing when no warning is pending.
        val action = _state.value.warningAction ?: return
        _state.update { it.copy(warningAction = null, actionToLaunch = action) }
    }

    fun cancelDangerousAction() {
        _state.update { it.copy(warningAction = null) }
    }

    fun attachmentActionLaunched(error: String? = null) {
        // Uses the attachment from the pending action first, then falls back to the last exported
        // one. The id is kept only when an error is reported.
        val attachmentId = _state.value.actionToLaunch?.exported?.attachment?.id
            ?: _state.value.exportedAttachment?.attachment?.id
        _state.update {
            it.copy(
                actionError = error,
                actionErrorAttachmentId = if (error != null) attachmentId else null,
                actionToLaunch = null,
            )
        }
    }
}
