/*
 * Renders the folder screen body from FolderListUiState, reading it through a delegated property.
 * Folder rows are keyed by wire name and get remembered click handlers. The send-result and wallet
 * items appear only when their values are non-null.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/** Folder list body: a loading indicator, an error with retry, or the folders and wallet balance. */
internal class FolderListBody(
    private val viewModel: FolderListViewModel,
    private val sendResult: SendResult?,
    private val stateDelegate: State<FolderListUiState>,
    private val onFolderClick: (MailFolder) -> Unit,
    private val onWalletClick: () -> Unit,
) {
  /**
   * Every read of state goes through stateDelegate.value, so invoke always sees the current value
   * and recomposes when it changes.
   */
  private val state by stateDelegate

  @Composable
  operator fun invoke() {
    when {
      // Loading is checked first, so it replaces the whole screen even when folders are already
      // loaded.
      state.loading -> LoadingState("Loading mailbox")
      state.error != null && state.folders.isEmpty() ->
          ErrorState(state.error) { viewModel.refresh(true) }
      else ->
          LazyColumn(Modifier.fillMaxSize()) {
            item { QmailBadge() }
            if (sendResult != null)
                item { SendResultItem(sendResult)(this) }
            val folders = folderRows(state.folders)
            // Keys must be unique, because two rows with the same wire name make the lazy list
            // throw.
            items(folders, key = { it.folder.wireName }) { folder ->
              FolderRow(
                  folder,
                  remember(onFolderClick, folder) {
                    FolderClickAction(onFolderClick, folder)
                  },
              )
            }
            item { FolderListStatusItem(stateDelegate)(this) }
            state.walletBalance?.let { balance ->
              item { WalletBalanceItem(balance, onWalletClick)(this) }
            }
          }
    }
  }
}
