package global.cloudcoin.qmail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.components.QmailEmptyState
import global.cloudcoin.qmail.ui.components.ThemedCard

internal class IdentityBody(
    private val viewModel: IdentityViewModel,
    private val stateDelegate: State<IdentityScreenUiState>,
) {
    @Composable
    operator fun invoke() {
        val state by stateDelegate
        // Branch order matters: a full-screen loading or error view appears only while no identity
        // is held, so a refresh or failure after one has loaded keeps the details on screen.
        when {
            state.loading && state.identity == null -> {
                LoadingState(message = "Loading identity")
            }
            // An error with an identity already loaded falls through to the details view and shows
            // as an inline message below the card.
            state.error != null && state.identity == null -> {
                ErrorState(
                    message = state.error,
                    onRetry = remember(viewModel) { RefreshIdentityAction(viewModel) },
                )
            }
            else -> {
                val identity = state.identity
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(20.dp)
                        .testTag("identity_screen")
                        .semantics { contentDescription = "Identity details" },
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Reached when loading finished without error and without an identity, so the
                    // empty state stands in for the card.
                    if (identity == null) {
                        QmailEmptyState(
                            title = "No identity",
                            subtitle = "This device does not have a QMail identity installed.",
                        )
                    } else {
                        ThemedCard(Modifier.fillMaxWidth()) { IdentityDetails(identity)() }
                    }
                    // Shown beneath either the card or the empty state whenever an error is
                    // present.
                    state.error?.let { message -> InlineError(message) }
                }
            }
        }
    }
}
