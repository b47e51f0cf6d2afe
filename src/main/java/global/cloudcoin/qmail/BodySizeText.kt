package global.cloudcoin.qmail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Supporting line of the body field: its size in UTF-8 bytes against the limit.
 */
internal class BodySizeText(
    private val stateDelegate: State<ComposeUiState>,
) {
    @Composable
    operator fun invoke() {
        val state = stateDelegate.value
        // Counts UTF-8 bytes, not characters, so "é" counts as 2. When limits are null, the "/max"
        // part is dropped.
        val max = state.limits?.bodyMaxBytes
        Text(if (max != null) "${state.body.utf8Size()}/$max bytes" else "${state.body.utf8Size()} bytes")
    }
}
