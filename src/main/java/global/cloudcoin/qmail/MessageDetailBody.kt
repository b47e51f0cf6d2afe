/*
 * Chooses what the message detail area shows from the current UI state, read from the state holder
 * on each composition. The view model's refresh and openAttachment are passed down as callbacks.
 */
package global.cloudcoin.qmail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MessageDetailBody(
    private val viewModel: MessageDetailViewModel,
    private val stateHolder: State<MessageDetailUiState>
) {
    @Composable
    operator fun invoke() {
                        // Branches are checked in order, so the loading and error screens appear
                        // only while no message is loaded; a refresh or failure over a shown
                        // message keeps its content.
                        when {
                            stateHolder.value.loading && stateHolder.value.message == null -> LoadingState("Loading message")
                            stateHolder.value.error != null && stateHolder.value.message == null ->
                                ErrorState(stateHolder.value.error, onRetry = viewModel::refresh)
                            stateHolder.value.message == null ->
                                EmptyState("Select a qmail to read", "Message unavailable")
                            else ->
                                MessageDetailContent(
                                    state = stateHolder.value,
                                    onOpenAttachment = viewModel::openAttachment
                                )
                        }

    }

}
