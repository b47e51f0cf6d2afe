/*
 * Exposes identity status as a StateFlow that starts loading and fetches once at construction.
 * Each refresh calls the repository in viewModelScope and then either replaces the whole state or
 * keeps the old identity and adds an error.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class IdentityViewModel(
    private val repository: MailboxRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(IdentityScreenUiState(loading = true))
    val state: StateFlow<IdentityScreenUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        val current = _state.value
        // Skips only while loading with an identity already shown; the initial load has none, so
        // it still proceeds.
        if (current.loading && current.identity != null) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // On success a fresh state resets loading to false and clears the error.
            runCatching { repository.identityStatus() }
                .onSuccess { summary ->
                    _state.value = IdentityScreenUiState(identity = summary)
                }
                .onFailure { e ->
                    // Keep the last known identity, only report the error.
                    _state.update {
                        // Falls back to the exception class name when the message is null.
                        it.copy(
                            loading = false,
                            error = e.message ?: e.javaClass.simpleName,
                        )
                    }
                }
        }
    }
}
