/*
 * Immutable snapshot of a folder list screen: busy flags, loaded summaries, counts, paging offset,
 * errors, sync outcome and empty-trash dialog progress.
 */
package global.cloudcoin.qmail

data class MessageListUiState(
    val folder: MailFolder,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val syncing: Boolean = false,
    val loadingMore: Boolean = false,
    val messages: List<MailMessageSummary> = emptyList(),
    val totalInFolder: Int = 0,
    val unreadCount: Int = 0,
    val nextOffset: Int = 0,
    val hasMore: Boolean = false,
    val errorMessage: String? = null,
    val syncErrorMessage: String? = null,
    val syncResult: SyncResult? = null,
    val syncNotification: SyncNotificationRequest? = null,
    val showEmptyTrashConfirm: Boolean = false,
    val emptyingTrash: Boolean = false,
    val trashProgress: String? = null,
    val emptyTrashResult: String? = null
) {
    /**
     * True only in TRASH while nothing is loading, refreshing, syncing, paging or emptying; a zero
     * totalInFolder still passes when messages are already loaded.
     */
    val canEmptyTrash: Boolean
        get() = folder == MailFolder.TRASH &&
            !loading &&
            !refreshing &&
            !syncing &&
            !loadingMore &&
            !emptyingTrash &&
            (totalInFolder > 0 || messages.isNotEmpty())
}
