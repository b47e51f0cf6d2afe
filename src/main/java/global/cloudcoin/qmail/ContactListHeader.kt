/*
 * Draws the top of the contacts list: a divider and a heading with the contact count. Below these
 * it shows any mutate or general error, plus a progress line while a refresh or mutation runs.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import global.cloudcoin.qmail.ui.theme.QmailTheme

internal class ContactListHeader(
    private val state: ContactsUiState,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        HorizontalDivider(color = QmailTheme.colors.borderSubtle)
        // The count is the size of state.contacts, so three contacts give Contacts (3).
        Text(
            text = "Contacts (${state.contacts.size})",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp).semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Both errors can show together, with the mutate error first, and each disappears once its
        // field returns to null.
        state.mutateError?.let { message ->
            InlineError(message = message, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        state.error?.let { message ->
            InlineError(message = message, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        if (state.refreshing || state.mutating) {
            // Mutating decides the label, so with refreshing and mutating both true the line reads
            // Updating contacts.
            LoadingInline(
                text = if (state.mutating) "Updating contacts" else "Refreshing contacts",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }
    }
}
