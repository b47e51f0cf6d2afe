/*
 * Draws the add-contact card inside one lazy list item: a heading, five single-line text fields,
 * an optional inline error and the add button. Each field shows the matching string from
 * ContactsUiState and reports edits through its own callback. The form therefore holds no text of
 * its own and only shows what the view model last put in the state. All fields lock together while
 * an add or another contact change runs, and the button's enabled flag is taken straight from
 * state.canAdd.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.components.GradientButton
import global.cloudcoin.qmail.ui.components.qmailTextFieldColors

/**
 * The caller passes in the callbacks, and each one receives the full new text of its field on
 * every edit.
 */
internal class AddContactForm(
    private val state: ContactsUiState,
    private val onSerialNumberChange: (String) -> Unit,
    private val onFirstNameChange: (String) -> Unit,
    private val onLastNameChange: (String) -> Unit,
    private val onDenominationChange: (String) -> Unit,
    private val onTrustLevelChange: (String) -> Unit,
    private val onAdd: () -> Unit,
) {
    /**
     * Draws the card for one list item, and the item scope comes from the enclosing lazy list.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The title is marked as a heading so accessibility services can jump to the start of
            // the form.
            Text(
                text = "Add contact",
                modifier = Modifier.semantics { heading() },
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The serial field is the only field here with a test tag, contacts_serial, so UI
            // tests can locate it directly.
            OutlinedTextField(
                value = state.serialNumber,
                onValueChange = onSerialNumberChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .testTag("contacts_serial")
                        .semantics { contentDescription = "Contact serial number" },
                enabled = !state.adding && !state.mutating,
                label = {
                    Text("Serial number")
                },
                supportingText = {
                    Text("Only the serial is required. Other fields update locally.")
                },
                singleLine = true,
                colors = qmailTextFieldColors(),
            )
            // Every field is disabled while either state.adding or state.mutating is set. For
            // example, adding=false with mutating=true still locks all five fields.
            OutlinedTextField(
                value = state.firstName,
                onValueChange = onFirstNameChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Contact first name" },
                enabled = !state.adding && !state.mutating,
                label = {
                    Text("First name")
                },
                singleLine = true,
                colors = qmailTextFieldColors(),
            )
            OutlinedTextField(
                value = state.lastName,
                onValueChange = onLastNameChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Contact last name" },
                enabled = !state.adding && !state.mutating,
                label = {
                    Text("Last name")
                },
                singleLine = true,
                colors = qmailTextFieldColors(),
            )
            // The form passes the raw denomination string on unchanged and does no parsing or
            // checking of its own.
            OutlinedTextField(
                value = state.denomination,
                onValueChange = onDenominationChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Contact denomination" },
                enabled = !state.adding && !state.mutating,
                label = {
                    Text("Denomination")
                },
                singleLine = true,
                colors = qmailTextFieldColors(),
            )
            // Trust level is also raw text, and its visible label is shortened to Trust.
            OutlinedTextField(
                value = state.trustLevel,
                onValueChange = onTrustLevelChange,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .semantics { contentDescription = "Contact trust level" },
                enabled = !state.adding && !state.mutating,
                label = {
                    Text("Trust")
                },
                singleLine = true,
                colors = qmailTextFieldColors(),
            )
            // The error from the last add appears just above the button and disappears once
            // state.addError is null.
            state.addError?.let { message ->
                InlineError(message = message)
            }
            // The button's enabled rule lives wholly in state.canAdd, apart from the field lock.
            // Its label is drawn by AddContactButtonLabel, which receives the button's content
            // scope.
            GradientButton(
                onClick = onAdd,
                modifier =
                    Modifier
                        .testTag("contacts_add")
                        .semantics { contentDescription = "Add contact" },
                enabled = state.canAdd,
                content = { AddContactButtonLabel(state)(this) },
            )
        }
    }
}
