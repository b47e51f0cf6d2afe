/*
 * Builds the header shown above a message list, reading only the given MessageListUiState and
 * keeping no state of its own. A top row shows the folder's total message count, plus an
 * error-styled unread badge when there are unread messages. Below it, each status line appears
 * only while its state field is non-null: a sync result label, trash progress text, an empty-trash
 * result, and finally an inline sync error.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import global.cloudcoin.qmail.ui.components.CountBadge

/**
 * ListHeaderItem — message count row and transient sync/empty-trash banners.
 */
@Composable
internal fun ListHeaderItem(state: MessageListUiState) {
    Column(
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "${state.totalInFolder} messages",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A zero or negative unread count hides the badge; the count is widened to Long for
            // CountBadge.
            if (state.unreadCount > 0) {
                CountBadge(count = state.unreadCount.toLong(), isError = true)
            }
        }

        // Sync / empty-trash status banners; the empty-trash ones are announced as polite live regions
        val syncResult = state.syncResult
        // Copying syncResult into a local val lets this null check smart-cast it before it is
        // passed to syncResultLabel.
        if (syncResult != null) {
            val syncLabel = syncResultLabel(syncResult)
            Text(
                text = syncLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        state.trashProgress?.let { progressMsg ->
            Text(
                text = progressMsg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                    // The spoken description is set to the same message, so each change to the
                    // text is what gets announced.
                    contentDescription = progressMsg
                },
            )
        }
        state.emptyTrashResult?.let { resultMsg ->
            Text(
                text = resultMsg,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = resultMsg
                },
            )
        }
        // The sync error is placed last, below every other status line.
        state.syncErrorMessage?.let { error ->
            InlineError(message = error)
        }
    }
}
