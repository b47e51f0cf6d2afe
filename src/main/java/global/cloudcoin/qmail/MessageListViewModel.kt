/*
 * Holds the paged message list for one mail folder as a StateFlow the UI observes, and runs every
 * change to it in viewModelScope. Refresh, load-more, sync and empty-trash each check the same set
 * of busy flags first, so only one of them runs at a time, and extra calls are dropped rather than
 * queued. Each operation calls the repository, then writes the new page or an error message back
 * with update. The drafts folder is read through a separate listing that is converted into a
 * MailMessagePage, so every other path handles a single page type.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageListViewModel(
    private val repository: MailboxRepository,
    private val folder: MailFolder,
) : ViewModel() {
    /**
     * Every action reads its busy flags from this value and writes results back with update, while
     * observers get only the read-only view below.
     */
    private val _state = MutableStateFlow(MessageListUiState(folder = folder))
    val state: StateFlow<MessageListUiState> = _state.asStateFlow()

    init {
        // The first load at construction sets loading rather than refreshing, so the UI can tell a
        // first load from a later refresh.
        refresh(initial = true)
    }

    fun refresh(initial: Boolean = false) {
        val current = _state.value
        // If any operation is in progress the call does nothing, so a refresh asked for during a
        // sync is dropped, not deferred.
        if (current.loading || current.refreshing || current.syncing || current.loadingMore || current.emptyingTrash) {
            return
        }
        _state.update {
            it.copy(
                loading = initial,
                refreshing = !initial,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            loadPage(offset = 0, replace = true)
        }
    }

    fun loadMore() {
        val current = _state.value
        // hasMore is false once the last page reached totalInFolder, so no further pages are
        // requested.
        if (!current.hasMore || current.loading || current.refreshing || current.syncing || current.loadingMore || current.emptyingTrash) {
            return
        }
        _state.update {
            it.copy(
                loadingMore = true,
                errorMessage = null,
            )
        }
        viewModelScope.launch {
            // nextOffset is read from the snapshot taken before loadingMore was set, and the busy
            // guard keeps other loads from moving it in the meantime.
            loadPage(offset = current.nextOffset, replace = false)
        }
    }

    fun syncOnce(
        deadlineMs: Int = SYNC_DEADLINE_MS,
        maxDownloads: Int = SYNC_MAX_DOWNLOADS,
    ) {
        val current = _state.value
        if (current.loading || current.refreshing || current.syncing || current.loadingMore || current.emptyingTrash) {
            return
        }
        _state.update {
            // The previous sync's result and notification are cleared up front, so neither is
            // shown again for this run.
            it.copy(
                syncing = true,
                syncErrorMessage = null,
                syncResult = null,
                syncNotification = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                repository.syncOnce(
                    deadlineMs = deadlineMs,
                    maxDownloads = maxDownloads,
                )
            }.onSuccess { syncResult ->
                reloadAfterSync(syncResult)
            }.onFailure { error ->
                _state.update {
                    // A failed sync leaves the list as it was and reports through
                    // syncErrorMessage, which is kept apart from the errorMessage used by list
                    // loads.
                    it.copy(
                        syncing = false,
                        syncErrorMessage = error.message ?: error.javaClass.simpleName,
                    )
                }
            }
        }
    }

    fun requestEmptyTrash() {
        // This only opens the confirmation; nothing is deleted until confirmEmptyTrash runs.
        if (!_state.value.canEmptyTrash) {
            return
        }
        _state.update {
            it.copy(
                showEmptyTrashConfirm = true,
                emptyTrashResult = null,
            )
        }
    }

    fun cancelEmptyTrash() {
        // The confirmation cannot be dismissed while deletion is running.
        if (_state.value.emptyingTrash) {
            return
        }
        _state.update {
            it.copy(
                showEmptyTrashConfirm = false,
            )
        }
    }

    fun confirmEmptyTrash() {
        val current = _state.value
        // The folder check is made here directly, and the call does not require the confirmation
        // to have been shown first.
        if (
            current.folder != MailFolder.TRASH ||
            current.emptyingTrash ||
            current.loading ||
            current.refreshing ||
            current.syncing ||
            current.loadingMore
        ) {
            return
        }
        _state.update {
            it.copy(
                errorMessage = null,
                showEmptyTrashConfirm = false,
                emptyingTrash = true,
                trashProgress = null,
                emptyTrashResult = null,
            )
        }
        viewModelScope.launch {
            // Collect every message id in the trash, page by page, before deleting.
            val ids = mutableListOf<String>()
            var listOffset = 0
            var pageReadFailed = false
            while (true) {
                val page = runCatching {
                    repository.listMessages(
                        folder = MailFolder.TRASH,
                        limit = PAGE_SIZE,
                        offset = listOffset,
                    )
                }.getOrElse {
                    // A failed page read stops the collection, but any ids already gathered are
                    // still deleted below.
                    pageReadFailed = true
                    null
                } ?: break
                ids.addAll(page.messages.map { it.emailId })
                // An empty page ends the loop, so the offset can never stall and keep the loop
                // running forever.
                if (page.messages.isEmpty()) {
                    break
                }
                listOffset += page.messages.size
                // With 60 messages in the trash, pages of 25, 25 and 10 move the offset to 25, 50
                // and 60, and the loop stops at 60 >= 60.
                if (listOffset >= page.totalInFolder || !page.hasMore) {
                    break
                }
            }
            // The run is abandoned only when the listing failed and returned nothing; a partial
            // list still proceeds.
            if (pageReadFailed && ids.isEmpty()) {
                _state.update {
                    it.copy(
                        emptyingTrash = false,
                        trashProgress = null,
                        emptyTrashResult = "Could not list trash messages",
                    )
                }
                return@launch
            }

            val total = ids.size
            var deleted = 0
            var deleteFailures = 0
            // Deletes run one after another, and a failed delete is counted while the loop
            // continues; the label counts from 1, for example "Deleting 1 of 60".
            ids.forEachIndexed { index, emailId ->
                _state.update {
                    it.copy(trashProgress = "Deleting ${index + 1} of $total")
                }
                val result = runCatching {
                    repository.messageDeletePermanent(emailId)
                }
                result.onSuccess {
                    deleted++
                }.onFailure {
                    deleteFailures++
                }
            }
            // The first page is reloaded whatever the delete outcome, and the result text is built
            // from the counts in either case.
            val reloaded = runCatching { loadFolderPage(0) }
            val resultText = emptyTrashResultLabel(
                deleted = deleted,
                failed = deleteFailures,
            )
            reloaded.onSuccess { page ->
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        messages = page.messages,
                        totalInFolder = page.totalInFolder,
                        unreadCount = page.unreadCount,
                        nextOffset = page.offset + page.messages.size,
                        hasMore = page.offset + page.messages.size < page.totalInFolder,
                        errorMessage = null,
                        emptyingTrash = false,
                        trashProgress = null,
                        emptyTrashResult = resultText,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    // If the reload fails, the old list stays on screen, but the deletion summary
                    // is still reported.
                    it.copy(
                        errorMessage = error.message ?: error.javaClass.simpleName,
                        emptyingTrash = false,
                        trashProgress = null,
                        emptyTrashResult = resultText,
                    )
                }
            }
        }
    }

    /**
     * Shared by refresh and loadMore, this clears all four load flags, syncing included, on both
     * success and failure.
     */
    private suspend fun loadPage(offset: Int, replace: Boolean) {
        runCatching {
            loadFolderPage(offset)
        }.onSuccess { page ->
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    syncing = false,
                    loadingMore = false,
                    messages = if (replace) page.messages else it.messages + page.messages,
                    totalInFolder = page.totalInFolder,
                    unreadCount = page.unreadCount,
                    nextOffset = page.offset + page.messages.size,
                    hasMore = page.offset + page.messages.size < page.totalInFolder,
                    errorMessage = null,
                )
            }
        }.onFailure { error ->
            _state.update {
                it.copy(
                    loading = false,
                    refreshing = false,
                    syncing = false,
                    loadingMore = false,
                    errorMessage = error.message ?: error.javaClass.simpleName,
                )
            }
        }
    }

    /**
     * The sync result is stored even if the reload fails, so the sync counts and any notification
     * still reach the UI; hasMore here comes straight from page.hasMore.
     */
    private suspend fun reloadAfterSync(syncResult: SyncResult) {
        runCatching {
            loadFolderPage(0)
        }.onSuccess { page ->
            _state.update {
                it.copy(
                    syncing = false,
                    messages = page.messages,
                    totalInFolder = page.totalInFolder,
                    unreadCount = page.unreadCount,
                    nextOffset = page.offset + page.messages.size,
                    hasMore = page.hasMore,
                    errorMessage = null,
                    syncErrorMessage = null,
                    syncResult = syncResult,
                    syncNotification = notificationRequest(it, syncResult),
                )
            }
        }.onFailure { error ->
            _state.update {
                it.copy(
                    syncing = false,
                    syncErrorMessage = error.message ?: error.javaClass.simpleName,
                    syncResult = syncResult,
                    syncNotification = notificationRequest(it, syncResult),
                )
            }
        }
    }

    private suspend fun loadFolderPage(offset: Int): MailMessagePage {
        // All folders except drafts use the common message listing with the same page size and
        // offset.
        if (folder != MailFolder.DRAFTS) {
            return repository.listMessages(folder, PAGE_SIZE, offset)
        }
        val drafts = repository.draftsList(limit = PAGE_SIZE, offset = offset)
        return draftSummariesAsMessages(drafts)
    }

    private fun notificationRequest(current: MessageListUiState, result: SyncResult): SyncNotificationRequest? {
        val decision = syncNotificationDecision(result)
        if (!decision.shouldNotify) {
            return null
        }
        return SyncNotificationRequest(
            id = (current.syncNotification?.id ?: 0L) + 1L,
            downloadedCount = decision.downloadedCount,
        )
    }

    companion object {
        /**
         * One page size serves list pages, trash collection and the drafts listing.
         */
        private const val PAGE_SIZE = 25
        /**
         * Default sync limits are a 30,000 ms deadline and at most 25 downloads per call, and both
         * can be overridden through syncOnce's parameters.
         */
        private const val SYNC_DEADLINE_MS = 30_000
        private const val SYNC_MAX_DOWNLOADS = 25
    }
}
