package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Settings ViewModel: read-only identity status + app version.
 *
 * The version pair is supplied by the caller at construction, so this
 * VM does no PackageManager lookups.
 */
class SettingsViewModel(
  private val repository: MailboxRepository,
  private val versionName: String,
  private val versionCode: Int,
  private val abiVersionProvider: () -> Int? = { null },
) : ViewModel() {

  private val _state = MutableStateFlow(
    SettingsUiState(
      versionName = versionName,
      versionCode = versionCode,
      abiVersion = abiVersionProvider(),
    ),
  )
  val state: StateFlow<SettingsUiState> = _state.asStateFlow()

  init {
    // Runs after _state is built, so the first refresh sees loading false and starts a read.
    refresh()
  }

  /** Re-read the identity status; ignored while a refresh is in flight. */
  fun refresh() {
    // Re-entrancy guard: the check runs before loading is set, so a second call during an
    // in-flight read returns instead of starting a parallel one.
    if (_state.value.loading) return
    _state.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      runCatching { repository.identityStatus() }
        .onSuccess { status ->
          _state.update {
            it.copy(
              loading = false,
              identityAddress = status.address,
              identityPresent = status.present,
              error = null,
            )
          }
        }
        .onFailure { t ->
          _state.update {
            // Exceptions with no message still yield a non-null error, the exception's class name,
            // so the UI can show that the refresh failed.
            it.copy(loading = false, error = t.message ?: t::class.java.simpleName)
          }
        }
    }
  }
}
