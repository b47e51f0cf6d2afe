/*
 * Builds the message list's top app bar from the title, back button and action row objects. Each
 * is created fresh on every invoke from the same constructor values, and the actions lambda passes
 * its RowScope as this.
 */
package global.cloudcoin.qmail

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@OptIn(ExperimentalMaterial3Api::class)
internal class MessageListTopBar(private val state: State<MessageListUiState>, private val onBack: () -> Unit, private val viewModel: MessageListViewModel, private val startSync: () -> Unit, private val busy: Boolean, private val onComposeClick: () -> Unit) {
    @Composable
    operator fun invoke() {
        val colors = qmailTopAppBarColors()
        TopAppBar(
            title = { MessageListTitle(state)() },
            navigationIcon = { MessageListBackButton(onBack)() },
            actions = { MessageListActions(viewModel, startSync, busy, onComposeClick, state)(this) },
            colors = colors
        )
    }
}
