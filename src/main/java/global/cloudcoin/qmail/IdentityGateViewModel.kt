/*
 * Decides whether the mailbox may open by asking MailboxRepository for the identity status, then
 * moves the state from Checking to Ready or Onboarding. The check runs on construction and again
 * on each checkIdentity call. enterMailbox jumps straight to Ready.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class IdentityGateViewModel(
    private val repository: MailboxRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(IdentityGateUiState())
    val state: StateFlow<IdentityGateUiState> = _state.asStateFlow()

    init {
        checkIdentity()
    }

    fun checkIdentity() {
        // Each call restarts from a fresh Checking state, which drops any earlier error.
        _state.value = IdentityGateUiState(phase = IdentityGatePhase.Checking)
        viewModelScope.launch {
            // A failed lookup stays in Checking and carries the message, or the exception's class
            // name, so checkIdentity can be called again to retry.
            runCatching { repository.identityStatus() }
                .onSuccess { status ->
                    _state.value = IdentityGateUiState(
                        phase = if (status.present) IdentityGatePhase.Ready else IdentityGatePhase.Onboarding,
                    )
                }
                .onFailure { error ->
                    _state.value = IdentityGateUiState(
                        phase = IdentityGatePhase.Checking,
                        error = error.message ?: error::class.java.simpleName,
                    )
                }
        }
    }

    fun enterMailbox() {
        _state.value = IdentityGateUiState(phase = IdentityGatePhase.Ready)
    }
}
