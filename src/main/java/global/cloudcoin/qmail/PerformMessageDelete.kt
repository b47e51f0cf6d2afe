package global.cloudcoin.qmail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Deletes the message (permanently or to trash) and reports the outcome in the UI state.
internal class PerformMessageDelete(
    private val permanent: Boolean,
    private val viewModel: MessageDetailViewModel
) : suspend (CoroutineScope) -> Unit {

    /**
     * Both outcomes set deleting to false, so the busy state always ends. An exception without a
     * message is reported by its class's simple name.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from either repository call lands in onFailure instead of escaping the
        // coroutine.
        runCatching {
            if (permanent) {
                // permanent only picks which repository call runs. Both calls get the same
                // emailId.
                viewModel.repository.messageDeletePermanent(viewModel.emailId)
            } else {
                viewModel.repository.messageDelete(viewModel.emailId)
            }
        }.onSuccess {
            // Clearing deleteError and setting deleteCompleted only here means the screen leaves only
            // after a confirmed delete.
            viewModel._state.update { it.copy(deleting = false, deleteError = null, deleteCompleted = true) }
        }.onFailure { error ->
            viewModel._state.update { it.copy(deleting = false, deleteError = error.message ?: error::class.java.simpleName) }
        }
    }
}
