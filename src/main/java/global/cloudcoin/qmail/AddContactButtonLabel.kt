/*
 * Draws the add-contact button label, and changes its text while an add is in progress.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal class AddContactButtonLabel(
    private val state: ContactsUiState,
) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The text depends only on state.adding, so other flags such as mutating never change the
        // label.
        Text(
            if (state.adding) "Adding\u2026" else "Add contact",
            fontWeight = FontWeight.SemiBold,
        )
    }
}
