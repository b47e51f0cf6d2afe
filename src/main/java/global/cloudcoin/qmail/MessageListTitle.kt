package global.cloudcoin.qmail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Title of the message list: the folder's label.
 */
internal class MessageListTitle(
    private val state: State<MessageListUiState>,
) {
    @Composable
    operator fun invoke() {
        // This reads through State.value, so the title recomposes when the folder changes.
        Text(state.value.folder.label)
    }
}
