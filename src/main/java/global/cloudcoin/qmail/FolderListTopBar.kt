package global.cloudcoin.qmail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.components.GradientButton

/**
 * Top app bar for the folder list: Compose, Refresh and a dropdown Menu that routes to contacts,
 * identity, wallet, settings and diagnostics.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class FolderListTopBar(
    private val onComposeClick: () -> Unit,
    private val viewModel: FolderListViewModel,
    private val state: State<FolderListUiState>,
    private val menuOpen: MutableState<Boolean>,
    private val onContactsClick: () -> Unit,
    private val onIdentityClick: () -> Unit,
    private val onWalletClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onDiagnosticsClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each action carries a semantics content description so screen readers announce its
        // purpose rather than only the visible label.
        TopAppBar(
                title = { Text("Folders") },
                actions = {
                    GradientButton(
                            onClick = onComposeClick,
                            modifier = Modifier.semantics { contentDescription = "Compose a new message" },
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                            content = { Text("Compose") },
                    )
                    TextButton(onClick = { viewModel.refresh() }, modifier = Modifier.semantics { contentDescription = "Refresh folders" }, enabled = !state.value.loading && !state.value.refreshing, content = { Text("Refresh") })
                    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                        // Opening only sets menuOpen; the dropdown reads the same state, so
                        // closing must also go through menuOpen.
                        TextButton(onClick = { menuOpen.value = true }, modifier = Modifier.semantics { contentDescription = "Mailbox menu" }, content = { Text("Menu") })
                        // Dismissing by tapping outside or pressing back sets menuOpen to false;
                        // the menu items also receive menuOpen so they can close it.
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }, content = { FolderListMenuItems(onContactsClick, onIdentityClick, onWalletClick, onSettingsClick, onDiagnosticsClick, menuOpen)(this) })
                    }
                },
                colors = qmailTopAppBarColors(),
        )
    }
}
