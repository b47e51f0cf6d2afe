/*
 * Row actions for the message list bar, called with the actions slot's RowScope. busy is captured
 * at construction, while canEmptyTrash is read from the State on each invoke. The trash button
 * therefore appears or vanishes on state changes alone.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Actions of the message list's top bar: Sync, Empty trash (only where it can run) and Compose.
 */
internal class MessageListActions(
    private val viewModel: MessageListViewModel,
    private val startSync: () -> Unit,
    private val busy: Boolean,
    private val onComposeClick: () -> Unit,
    private val state: State<MessageListUiState>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Of the three buttons, only Sync is disabled while busy.
        TextButton(
            onClick = startSync,
            modifier = Modifier.semantics { contentDescription = "Sync now" },
            enabled = !busy,
        ) { Text("Sync") }
        if (state.value.canEmptyTrash) {
            TextButton(onClick = viewModel::requestEmptyTrash) { Text("Empty trash") }
        }
        TextButton(onClick = onComposeClick) { Text("Compose") }
    }
}
