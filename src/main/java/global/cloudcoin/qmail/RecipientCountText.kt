package global.cloudcoin.qmail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Supporting line of the To field: how many recipients the text parses to.
 */
internal class RecipientCountText(
    private val stateDelegate: State<ComposeUiState>,
) {
    @Composable
    operator fun invoke() {
        val state = stateDelegate.value
        // When limits or its maximum is null, the maximum is dropped: "3 recipients" rather than
        // "3/10 recipients".
        val max = state.limits?.recipientsMax
        Text(if (max != null) "${state.recipientCount}/$max recipients" else "${state.recipientCount} recipients")
    }
}
