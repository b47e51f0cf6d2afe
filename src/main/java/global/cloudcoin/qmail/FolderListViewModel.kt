/*
 * Loads folder counts, then the wallet balance, from MailboxRepository and publishes both through
 * a single FolderListUiState flow. The constructor starts the first load. Later refresh calls take
 * the same path, with the initial flag choosing which busy flag is raised.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FolderListViewModel(
    private val repository: MailboxRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(FolderListUiState())
    val state: StateFlow<FolderListUiState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        refresh(initial = true)
    }

    /**
     * With initial true the loading flag is set; otherwise refreshing is set. folders is not
     * cleared, so the old counts stay visible during a refresh.
     */
    fun refresh(initial: Boolean = false) {
        // A load already in flight, the balance included, makes this a no-op, so calls never overlap.
        if (_state.value.loading || _state.value.refreshing || loadJob?.isActive == true) return

        _state.update {
            it.copy(
                loading = initial,
                refreshing = !initial,
                error = null,
            )
        }

        loadJob = viewModelScope.launch {
            // On failure the previous folders are kept and only error is set. It takes the
            // exception's message, or its class name when the message is null.
            runCatching { repository.folderCounts() }
                .onSuccess { folders ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            folders = folders,
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = error.message ?: error::class.java.simpleName,
                        )
                    }
                }
            // A balance that cannot be read is shown as missing rather than as an error.
            val balance = runCatching { repository.walletBalance() }.getOrNull()
            // This runs after the folder result whether that succeeded or failed, and it
            // overwrites the stored balance each time, including with null.
            _state.update { it.copy(walletBalance = balance) }
        }
    }
}
