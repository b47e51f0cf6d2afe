/*
 * Lays out the scrollable compose screen from a ComposeUiState. It shows error and send-result
 * cards, the recipient, subject and body fields, the attachment picker and list, the validation
 * message and the send and discard actions. Edits reach the view model through action objects
 * remembered per view model, and the size and count lines read the same State themselves. The
 * sending flag locks every input, and attaching also locks the picker and the attachment rows.
 */
package global.cloudcoin.qmail

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.components.GradientButton
import global.cloudcoin.qmail.ui.components.qmailTextFieldColors

internal class ComposeForm(
    private val viewModel: ComposeViewModel,
    private val attachmentPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val discardDraft: () -> Unit,
    private val stateDelegate: State<ComposeUiState>,
) {

    @Composable
    operator fun invoke() {
        // This is a delegated local, so each read of state fetches stateDelegate.value and this
        // function recomposes when the state changes.
        val state by stateDelegate
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors are shown as inline error cards; `validationError` is only
            // rendered once `limits` have loaded.
            state.limitsError?.let { InlineError(it) }
            // The cards stack in a fixed order: limits error, general error, draft error, then
            // send result. Several of them can be visible at the same time.
            state.error?.let { InlineError(it) }
            state.draftError?.let { InlineError(it) }
            state.sendResult?.let { SendResultCard(it) }
            // The To field allows several lines, with a minimum of two, and the placeholder asks
            // for comma-separated addresses. Its supporting line reads the state itself through
            // RecipientCountText.
            OutlinedTextField(
                value = state.to,
                onValueChange = remember(viewModel) { UpdateToAction(viewModel) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("compose_to")
                    .semantics { contentDescription = "Recipient addresses" },
                enabled = !state.sending,
                singleLine = false,
                minLines = 2,
                label = { Text("To") },
                placeholder = { Text("Separate multiple recipients with ,") },
                supportingText = { RecipientCountText(stateDelegate)() },
                colors = qmailTextFieldColors(),
            )
            // Contact suggestions for the To field, hidden while sending.
            if (state.suggestions.isNotEmpty() && !state.sending) {
                // Picking a suggestion reaches the view model through a SelectSuggestionAction
                // that is kept for the life of that view model.
                ContactSuggestionList(
                    state.suggestions,
                    remember(viewModel) { SelectSuggestionAction(viewModel) },
                )
            }
            OutlinedTextField(
                value = state.subject,
                onValueChange = remember(viewModel) { UpdateSubjectAction(viewModel) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Message subject" },
                enabled = !state.sending,
                singleLine = true,
                label = { Text("Subject") },
                supportingText = { SubjectSizeText(stateDelegate)() },
                colors = qmailTextFieldColors(),
            )
            OutlinedTextField(
                value = state.body,
                onValueChange = remember(viewModel) { UpdateBodyAction(viewModel) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = "Message body" },
                enabled = !state.sending,
                singleLine = false,
                minLines = 8,
                label = { Text("Body") },
                supportingText = { BodySizeText(stateDelegate)() },
                colors = qmailTextFieldColors(),
            )
            Text("Attachments", style = MaterialTheme.typography.titleMedium)
            GradientButton(
                onClick = { attachmentPicker.launch(arrayOf("*/*")) },
                enabled = !state.sending && !state.attaching &&
                    state.limits != null && state.attachments.size < (state.limits?.attachmentsMaxCount ?: 0),
                modifier = Modifier.semantics { contentDescription = "Attach files to message" },
            ) { Text("Select files") }
            // This line appears only after limits load, for example 2/5 files followed by the
            // per-file cap formatted by humanSize.
            state.limits?.let { limits ->
                Text(
                    "${state.attachments.size}/${limits.attachmentsMaxCount} files; ${humanSize(limits.attachmentMaxBytes)} per file",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The inline loader shows while state.attaching is set, which also disables the picker
            // and the rows below.
            if (state.attaching) {
                LoadingInline("Copying attachments")
            }
            // Each row's remove callback captures that attachment's id and passes it to
            // viewModel.removeAttachment.
            for (attachment in state.attachments) {
                EditableAttachmentRow(
                    attachment = attachment,
                    enabled = !state.sending && !state.attaching,
                    onRemove = { viewModel.removeAttachment(attachment.id) },
                )
            }
            // The validation text is suppressed while state.error is set. The ?: fallback is
            // required because a delegated property cannot be smart-cast after its null check.
            if (state.error == null && state.validationError != null && state.limits != null) {
                Text(
                    text = state.validationError ?: "",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The send and discard controls receive the whole state. Discard runs the caller's
            // discardDraft callback rather than calling the view model.
            ComposeSendActions(
                state = state,
                onSend = remember(viewModel) { SendMessageAction(viewModel) },
                onDiscard = discardDraft,
            )
        }
    }
}
