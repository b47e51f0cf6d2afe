/*
 * Chooses what the contacts body shows. A full-screen loader or error appears only while no
 * contacts are held. Otherwise the body is the ContactsContent form and list, with handlers bound
 * to the view model.
 */
package global.cloudcoin.qmail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ContactsBody(
    private val viewModel: ContactsViewModel,
    private val stateDelegate: State<ContactsUiState>,
) {
    @Composable
    operator fun invoke() {
        // The isEmpty checks let a reload fall through to the list. For example, loading=true with
        // two contacts still shows the list.
        if (stateDelegate.value.loading && stateDelegate.value.contacts.isEmpty()) {
            LoadingState("Loading contacts")
        } else if (stateDelegate.value.error != null && stateDelegate.value.contacts.isEmpty()) {
            val error = stateDelegate.value.error
            // Retry calls refresh(true). The lambda is remembered per view model, so ErrorState
            // gets the same instance across recompositions.
            val onRetry: () -> Unit = remember(viewModel) { { viewModel.refresh(true) } }
            ErrorState(error, onRetry)
        } else {
            val state = stateDelegate.value
            // Every handler is remembered per view model instance.
            val onSerialNumberChange = remember(viewModel) { UpdateSerialNumberAction(viewModel) }
            val onFirstNameChange = remember(viewModel) { UpdateFirstNameAction(viewModel) }
            val onLastNameChange = remember(viewModel) { UpdateLastNameAction(viewModel) }
            val onDenominationChange = remember(viewModel) { UpdateDenominationAction(viewModel) }
            val onTrustLevelChange = remember(viewModel) { UpdateTrustLevelAction(viewModel) }
            val onAdd = remember(viewModel) { AddContactAction(viewModel) }
            val onToggleFavorite = remember(viewModel) { ToggleFavoriteAction(viewModel) }
            // A delete request passes only the contact's serial number to requestDelete.
            val onDeleteRequest: (Contact) -> Unit = remember(viewModel) {
                { contact -> viewModel.requestDelete(contact.serialNumber) }
            }
            // The arguments are positional, and all five text handlers have the type (String) ->
            // Unit. Swapping two of them still compiles but wires the wrong field.
            ContactsContent(
                state,
                onSerialNumberChange,
                onFirstNameChange,
                onLastNameChange,
                onDenominationChange,
                onTrustLevelChange,
                onAdd,
                onToggleFavorite,
                onDeleteRequest,
            )
        }
    }
}
