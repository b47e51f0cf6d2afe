/*
 * Message list area wrapped in pull-to-refresh. The refresh spinner follows state.syncing and a
 * pull calls startSync. The content switches between loading, error and the list, based on the
 * State read on each composition.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
internal class MessageListBody(private val startSync: () -> Unit, private val state: State<MessageListUiState>, private val viewModel: MessageListViewModel, private val onMessageClick: (MailMessageSummary) -> Unit) {
    @Composable
    operator fun invoke() {
        PullToRefreshBox(isRefreshing = state.value.syncing, onRefresh = startSync, modifier = Modifier.fillMaxSize().semantics {
            contentDescription = "Pull to refresh messages"
        }) {
            when {
                // Loading takes precedence even over messages already listed. The label lowercases
                // the folder label with Locale.US, e.g. "Inbox" gives "Loading inbox" on any
                // device locale.
                state.value.loading -> {
                    LoadingState("Loading " + state.value.folder.label.lowercase(Locale.US))
                }
                // The error screen is shown only when there are no messages to display.
                state.value.errorMessage != null && state.value.messages.isEmpty() && !state.value.emptyingTrash -> {
                    ErrorState(state.value.errorMessage, {
                        viewModel.refresh(true)
                    })
                }
                else -> {
                    // Also reached when an error exists but messages are listed or trash is being
                    // emptied; loadMore is handed to the content as its callback.
                    MessageListContent(state.value, onMessageClick, viewModel::loadMore)
                }
            }
        }
    }
}
