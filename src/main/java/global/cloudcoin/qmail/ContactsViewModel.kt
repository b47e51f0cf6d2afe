/*
 * Keeps the contacts screen state in one StateFlow and runs each repository call in
 * viewModelScope, folding results back through copy updates. The busy flags loading, refreshing,
 * adding and mutating gate new requests, and the writes (add, favorite toggle, delete) finish by
 * calling reloadContacts, which refetches the list and clears mutating, loading and refreshing.
 * Form fields stay raw strings until addContact parses them. Deletion takes two calls:
 * requestDelete stores a pending serial and confirmDelete consumes it.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(
    private val repository: MailboxRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(ContactsUiState())
    /**
     * Read-only view of the state; all changes go through _state.update.
     */
    internal val state: StateFlow<ContactsUiState> = _state.asStateFlow()

    init {
        // Passing initial = true makes the first fetch set loading instead of refreshing.
        refresh(initial = true)
    }

    fun refresh(initial: Boolean = false) {
        val current = _state.value
        // Any in-flight operation makes this call a no-op, so a refresh tapped during an add or
        // delete is dropped rather than queued.
        if (current.loading || current.refreshing || current.adding || current.mutating) return
        // initial = true gives loading = true and refreshing = false; the default gives the
        // reverse. Both error fields are cleared.
        _state.update { it.copy(loading = initial, refreshing = !initial, error = null, mutateError = null) }
        viewModelScope.launch {
            runCatching { repository.contactsList() }
                .onSuccess { contacts ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            contacts = contacts.sortContactsForDisplay(),
                            error = null,
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = throwable.message ?: throwable.javaClass.simpleName,
                        )
                    }
                }
        }
    }

    fun updateSerialNumber(value: String) {
        // Each field edit clears addError, so a validation message goes away once the input
        // changes.
        _state.update { it.copy(serialNumber = value, addError = null) }
    }

    fun updateFirstName(value: String) {
        _state.update { it.copy(firstName = value, addError = null) }
    }

    fun updateLastName(value: String) {
        _state.update { it.copy(lastName = value, addError = null) }
    }

    fun updateDenomination(value: String) {
        _state.update { it.copy(denomination = value, addError = null) }
    }

    fun updateTrustLevel(value: String) {
        _state.update { it.copy(trustLevel = value, addError = null) }
    }

    fun addContact() {
        val current = _state.value
        if (!current.canAdd) return
        // An unparseable serial number returns without setting addError.
        val serialNumber = parseSerialNumberInput(current.serialNumber) ?: return
        val denomination = parseOptionalDenomination(current.denomination)
        // A blank denomination is sent as null; a non-blank one the parser rejects, such as "abc",
        // stops the add with this message.
        if (current.denomination.isNotBlank() && denomination == null) {
            _state.update { it.copy(addError = "Denomination must be an integer from -7 to 6") }
            return
        }
        val trustLevel = parseOptionalTrustLevel(current.trustLevel)
        if (current.trustLevel.isNotBlank() && trustLevel == null) {
            _state.update { it.copy(addError = "Trust level must be -1, 0, or 1") }
            return
        }

        // adding is set before the launch, so the checks in refresh, toggleFavorite and
        // confirmDelete see it at once.
        _state.update { it.copy(adding = true, addError = null, mutateError = null) }
        viewModelScope.launch {
            runCatching {
                repository.contactAdd(
                    serialNumber = serialNumber,
                    denomination = denomination,
                    firstName = current.firstName.trim().ifEmpty { null },
                    lastName = current.lastName.trim().ifEmpty { null },
                    trustLevel = trustLevel,
                )
            }.onSuccess {
                // The form is cleared only on success; after a failure the typed values remain for
                // another try.
                _state.update {
                    it.copy(
                        adding = false,
                        serialNumber = "",
                        firstName = "",
                        lastName = "",
                        denomination = "",
                        trustLevel = "",
                        addError = null,
                    )
                }
                // A failed reload reports through error, not addError.
                reloadContacts()
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        adding = false,
                        addError = throwable.message ?: throwable.javaClass.simpleName,
                    )
                }
            }
        }
    }

    fun toggleFavorite(contact: Contact) {
        val current = _state.value
        // Unlike refresh, this does not check loading or refreshing.
        if (current.adding || current.mutating) return
        _state.update { it.copy(mutating = true, mutateError = null) }
        viewModelScope.launch {
            runCatching {
                // The new value is the negation of the flag on the contact passed in, not a fresh
                // lookup in the state list.
                repository.contactSetFavorite(contact.serialNumber, isFavorite = !contact.isFavorite)
            }.onSuccess {
                // mutating stays true until reloadContacts finishes.
                reloadContacts()
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        mutating = false,
                        mutateError = throwable.message ?: throwable.javaClass.simpleName,
                    )
                }
            }
        }
    }

    fun requestDelete(serialNumber: Long) {
        _state.update { it.copy(pendingDeleteSerial = serialNumber, mutateError = null) }
    }

    fun cancelDelete() {
        _state.update { it.copy(pendingDeleteSerial = null) }
    }

    fun confirmDelete() {
        // With nothing pending this returns without any change.
        val serialNumber = _state.value.pendingDeleteSerial ?: return
        val current = _state.value
        if (current.adding || current.mutating) return
        // The pending serial is cleared before the call, so the confirmation ends whether the
        // delete succeeds or fails.
        _state.update { it.copy(mutating = true, mutateError = null, pendingDeleteSerial = null) }
        viewModelScope.launch {
            runCatching {
                repository.contactDelete(serialNumber)
            }.onSuccess {
                reloadContacts()
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        mutating = false,
                        mutateError = throwable.message ?: throwable.javaClass.simpleName,
                    )
                }
            }
        }
    }

    /**
     * Runs inside the caller's coroutine after its write. Both paths clear mutating, loading and
     * refreshing, and a failure keeps the previous contacts list.
     */
    private suspend fun reloadContacts() {
        runCatching { repository.contactsList() }
            .onSuccess { contacts ->
                _state.update {
                    it.copy(
                        mutating = false,
                        loading = false,
                        refreshing = false,
                        contacts = contacts.sortContactsForDisplay(),
                        error = null,
                    )
                }
            }
            .onFailure { throwable ->
                _state.update {
                    it.copy(
                        mutating = false,
                        loading = false,
                        refreshing = false,
                        error = throwable.message ?: throwable.javaClass.simpleName,
                    )
                }
            }
    }
}
