package global.cloudcoin.qmail

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Supporting line of the subject field: its size in UTF-8 bytes against the limit.
 */
internal class SubjectSizeText(
    private val stateDelegate: State<ComposeUiState>,
) {
    @Composable
    operator fun invoke() {
        val state = stateDelegate.value
        val max = state.limits?.subjectMaxBytes
        // Counts UTF-8 bytes, not characters: "héllo" is 5 characters but 6 bytes.
        Text(if (max != null) "${state.subject.utf8Size()}/$max bytes" else "${state.subject.utf8Size()} bytes")
    }
}
