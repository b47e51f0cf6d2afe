/*
 * Drives the onboarding screen that installs an identity from a locker code, publishing an
 * immutable state flow for the UI to observe. Code edits are uppercased and ignored while an
 * install runs or once a receipt exists. installIdentity marks the state as installing, calls the
 * repository in the view model scope, and on an "identity present" failure checks the status
 * before calling the caller's callback.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

internal class OnboardingViewModel(
    private val repository: MailboxRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(OnboardingUiState())
    val state: StateFlow<OnboardingUiState> = _state.asStateFlow()

    fun updateLockerCode(value: String) {
        val current = _state.value
        // Edits are dropped mid-install or after success, so the submitted code cannot change
        // under the running request.
        if (current.installing || current.receipt != null) return
        _state.update { it.copy(lockerCode = value.uppercase(Locale.ROOT), error = null) }
    }

    fun installIdentity(onAlreadyPresent: () -> Unit) {
        val current = _state.value
        val lockerCode = current.lockerCode.trim()
        // The trimmed code is what gets validated and sent: typing " ab12 " is stored as " AB12 "
        // and submitted as "AB12".
        if (!current.canInstall || !isLockerCodeValid(lockerCode)) return

        // Setting installing first makes updateLockerCode reject edits until the coroutine clears
        // it.
        _state.update { it.copy(installing = true, error = null, receipt = null) }
        viewModelScope.launch {
            val install = runCatching { repository.identityInstall(lockerCode) }
            if (install.isSuccess) {
                val receipt = install.getOrNull()
                _state.update {
                    it.copy(
                        installing = false,
                        lockerCode = "",
                        receipt = receipt,
                        error = null,
                    )
                }
                return@launch
            }

            val installFailure = install.exceptionOrNull() ?: return@launch
            // Failures not recognised as an existing identity are mapped to a user message and end
            // the attempt.
            if (!isIdentityPresentError(installFailure)) {
                _state.update {
                    it.copy(
                        installing = false,
                        error = mapIdentityInstallError(installFailure),
                    )
                }
                return@launch
            }

            // The status lookup confirms the reported identity: if present, the code is cleared
            // and the callback runs; otherwise the original install error is shown.
            val status = runCatching { repository.identityStatus() }
            if (status.isSuccess) {
                if (status.getOrThrow().present) {
                    _state.update { it.copy(installing = false, lockerCode = "", error = null) }
                    onAlreadyPresent()
                } else {
                    _state.update {
                        it.copy(
                            installing = false,
                            error = mapIdentityInstallError(installFailure),
                        )
                    }
                }
                return@launch
            }

            // Status lookup failed; treat the identity as already present.
            if (status.exceptionOrNull() != null) {
                // The error stays null here because it was cleared when the install began.
                _state.update { it.copy(installing = false, lockerCode = "") }
                onAlreadyPresent()
            }
        }
    }
}
