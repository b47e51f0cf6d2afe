/*
 * Drives the wallet screen by keeping one immutable WalletUiState in a StateFlow and replacing it
 * through copy on every change. Each action (balance refresh, adding funds from a locker code,
 * exporting an amount, healing) sets its busy flag, calls the repository in viewModelScope, then
 * clears the flag and stores either the result or a mapped error message. The balance loads on
 * construction, receipts from add and export carry the new balance, and healing refetches it. The
 * input setters ignore edits while walletBusy is set or an export receipt is shown.
 */
package global.cloudcoin.qmail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WalletViewModel(private val repository: MailboxRepository) : ViewModel() {

    /**
     * Starts with loadingBalance true because init fetches the balance at once, so the first
     * emitted state already shows loading.
     */
    private val _state = MutableStateFlow(WalletUiState(loadingBalance = true))
    val state: StateFlow<WalletUiState> = _state.asStateFlow()

    init {
        refreshBalance()
    }

    fun refreshBalance() {
        // Skips the refresh while add, export or heal is running, since each of those writes
        // balance itself when it finishes.
        if (_state.value.addingFunds || _state.value.exportingFunds || _state.value.healing) return
        _state.update { it.copy(loadingBalance = true, balanceError = null) }
        viewModelScope.launch {
            runCatching { repository.walletBalance() }
                .onSuccess { balance ->
                    _state.update { it.copy(loadingBalance = false, balance = balance, balanceError = null) }
                }
                .onFailure { e ->
                    _state.update {
                        // Falls back to the exception's simple class name when it has no message,
                        // so a failure always leaves a non-null balanceError; a message-less
                        // IllegalStateException shows "IllegalStateException".
                        it.copy(loadingBalance = false, balanceError = e.message ?: e::class.java.simpleName)
                    }
                }
        }
    }

    fun updateAddFundsLockerCode(value: String) {
        if (_state.value.walletBusy || _state.value.exportReceipt != null) return
        // Locale.ROOT keeps uppercasing independent of the device locale, and clearing
        // addFundsError removes a stale error as the user types.
        _state.update { it.copy(addFundsLockerCode = value.uppercase(Locale.ROOT), addFundsError = null) }
    }

    fun addFunds() {
        val state = _state.value
        val code = state.addFundsLockerCode.trim()
        // The trimmed code is what gets validated and sent; the stored text keeps its whitespace
        // until a success clears it.
        if (!state.canAddFunds || !isLockerCodeValid(code)) return

        // Clears the previous receipt so an old one is not shown while the new request runs.
        _state.update { it.copy(addingFunds = true, addFundsError = null, addFundsReceipt = null) }
        viewModelScope.launch {
            runCatching { repository.walletAddFunds(code) }
                .onSuccess { receipt ->
                    _state.update {
                        it.copy(
                            addingFunds = false,
                            addFundsLockerCode = "",
                            addFundsError = null,
                            addFundsReceipt = receipt,
                            balance = receipt.balance,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(addingFunds = false, addFundsError = mapWalletAddFundsError(e)) }
                }
        }
    }

    fun updateExportAmount(value: String) {
        if (_state.value.walletBusy || _state.value.exportReceipt != null) return
        // Rejects any edit containing a non-digit, so "12a" leaves the previous value and the
        // field holds only digits or nothing.
        if (!value.all { it.isDigit() }) return
        _state.update { it.copy(exportAmount = value, exportError = null) }
    }

    fun exportFunds() {
        val state = _state.value
        // toIntOrNull gives null for empty or out-of-range text such as "99999999999", and "0"
        // fails the positive check; both show the message instead of sending.
        val amount = state.exportAmount.toIntOrNull()
        if (amount == null || amount <= 0) {
            _state.update { it.copy(exportError = "Enter a positive whole number of CC.") }
            return
        }
        if (!state.canExport) return

        _state.update { it.copy(exportingFunds = true, exportError = null, exportReceipt = null) }
        viewModelScope.launch {
            runCatching { repository.walletExport(amount) }
                .onSuccess { receipt ->
                    _state.update {
                        it.copy(
                            exportingFunds = false,
                            exportAmount = "",
                            exportError = null,
                            exportReceipt = receipt,
                            balance = receipt.balance,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(exportingFunds = false, exportError = mapWalletExportError(e)) }
                }
        }
    }

    /**
     * Clearing the receipt lets the locker code and amount setters accept edits again.
     */
    fun dismissExportReceipt() {
        _state.update { it.copy(exportReceipt = null) }
    }

    fun healWallets() {
        if (!_state.value.canHeal) return
        // Drops the previous report so only the outcome of this run is shown.
        _state.update { it.copy(healing = true, healError = null, healReport = null) }
        viewModelScope.launch {
            runCatching { repository.walletHeal() }
                .onSuccess { report ->
                    // A failed balance refresh keeps the previous balance.
                    val freshBalance = runCatching { repository.walletBalance() }.getOrNull()
                    _state.update {
                        it.copy(
                            healing = false,
                            healError = null,
                            healReport = report,
                            balance = freshBalance ?: it.balance,
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(healing = false, healError = mapWalletHealError(e)) }
                }
        }
    }
}
