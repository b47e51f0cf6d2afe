/*
 * Top app bar of the message detail screen with Back, Delete and Refresh buttons. actionBusy and
 * deleteBusy are plain values fixed at construction, while the UI state is read from the State
 * holder on each invoke. The bar must therefore be rebuilt for the busy flags to change.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class MessageDetailTopBar(
    private val onBack: () -> Unit,
    private val actionBusy: Boolean,
    private val viewModel: MessageDetailViewModel,
    private val deleteDescription: String,
    private val state: State<MessageDetailUiState>,
    private val deleteBusy: Boolean
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Back is disabled only while actionBusy. Delete also needs a loaded message and no
        // message or attachment load in progress. Refresh needs no load and no action in progress,
        // but no message.
        TopAppBar(
                        title = { Text("qmail") },
                        navigationIcon = {
                            TextButton(
                                onClick = onBack,
                                enabled = !actionBusy
                            ) { Text("Back") }
                        },
                        actions = {
                TextButton(
                    onClick = viewModel::requestDelete,
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .testTag("detail_delete")
                            .semantics { contentDescription = deleteDescription },
                    enabled =
                        state.value.message != null && !actionBusy && !state.value.loading &&
                            !state.value.attachmentsLoading
                ) {
                    // While deleteBusy, an 18 dp spinner replaces the label; the button's enabled
                    // state does not depend on deleteBusy.
                    if (deleteBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Delete")
                    }
                }
                TextButton(
                    onClick = viewModel::refresh,
                    modifier =
                        Modifier.semantics {
                            // Fixed spoken label, unlike Delete's, which comes from
                            // deleteDescription.
                            contentDescription = "Refresh message detail"
                        },
                    enabled = !state.value.loading && !state.value.attachmentsLoading && !actionBusy
                ) { Text("Refresh") }

                        },
                        colors = qmailTopAppBarColors()
                    )

    }

}
