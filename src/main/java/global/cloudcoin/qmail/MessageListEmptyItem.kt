package global.cloudcoin.qmail

import androidx.compose.runtime.Composable

import global.cloudcoin.qmail.ui.components.QmailEmptyState

/**
 * ListEmptyItem — empty state when no messages exist in the folder.
 */
@Composable
internal fun ListEmptyItem(state: MessageListUiState) {
    // The title comes from the folder label, e.g. a folder labelled "Inbox" shows "Inbox is
    // empty".
    QmailEmptyState(
        title = "${state.folder.label} is empty",
        subtitle = "Pull down to sync, or compose a new message.",
    )
}
