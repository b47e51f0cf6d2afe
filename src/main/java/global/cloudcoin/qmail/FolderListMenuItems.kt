/*
 * Builds the five entries of the folder-list dropdown menu: Contacts, Identity, Wallet, Settings
 * and Diagnostics, in that order. Each entry's handler writes false into the shared menuOpen state
 * and then calls the callback given at construction. Readers of menuOpen therefore recompose with
 * the menu closed as the chosen action runs.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

internal class FolderListMenuItems(
    private val onContactsClick: () -> Unit,
    private val onIdentityClick: () -> Unit,
    private val onWalletClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onDiagnosticsClick: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) {
    /**
     * Runs inside the menu's column scope. Each handler is remembered with its own callback as the
     * key, so a new callback from the caller rebuilds only that one handler.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Each item closes the menu before running its action.
        val onContacts: () -> Unit = remember(onContactsClick) {
            {
                // The state is cleared before the callback, so even a callback that navigates away
                // leaves menuOpen set to false.
                menuOpen.value = false
                onContactsClick()
            }
        }
        DropdownMenuItem(
            text = { Text("Contacts") },
            onClick = onContacts,
            modifier = Modifier.semantics { contentDescription = "Open contacts" },
        )
        val onIdentity: () -> Unit = remember(onIdentityClick) {
            {
                menuOpen.value = false
                onIdentityClick()
            }
        }
        DropdownMenuItem(
            text = { Text("Identity") },
            onClick = onIdentity,
            modifier = Modifier.semantics { contentDescription = "Open identity" },
        )
        val onWallet: () -> Unit = remember(onWalletClick) {
            {
                menuOpen.value = false
                onWalletClick()
            }
        }
        DropdownMenuItem(
            text = { Text("Wallet") },
            onClick = onWallet,
            modifier = Modifier.semantics { contentDescription = "Open wallet" },
        )
        val onSettings: () -> Unit = remember(onSettingsClick) {
            {
                menuOpen.value = false
                onSettingsClick()
            }
        }
        DropdownMenuItem(
            text = { Text("Settings") },
            onClick = onSettings,
            modifier = Modifier.semantics { contentDescription = "Open settings" },
        )
        val onDiagnostics: () -> Unit = remember(onDiagnosticsClick) {
            {
                menuOpen.value = false
                onDiagnosticsClick()
            }
        }
        // Accessibility services announce this entry as Developer diagnostics, while the visible
        // text is only Diagnostics.
        DropdownMenuItem(
            text = { Text("Diagnostics") },
            onClick = onDiagnostics,
            modifier = Modifier.semantics { contentDescription = "Developer diagnostics" },
        )
    }
}
