package global.cloudcoin.qmail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// Deletes the message (permanently or to trash) and reports the outcome in the UI state.
internal class PerformMessageDelete(
    private val permanent: Boolean,
    private val model: MessageDetailViewModel
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from either repository call lands in onFailure instead of escaping the
        // coroutine.
        runCatching {
            if (permanent) {
                model.repository.messageDeletePermanent(model.emailId)
            } else {
                model.repository.messageDelete(model.emailId)
            }
        }.onSuccess {
            // Clearing deleteError and setting deleteCompleted only here means the screen leaves only
            // after a confirmed delete.
            model._state.update { it.copy(deleting = false, deleteError = null, deleteCompleted = true) }
        }.onFailure { error ->
            model._state.update { it.copy(deleting = false, deleteError = error.message ?: error::class.java.simpleName) }
        }
    }
}
