/*
 * Back button for settings whose visible text comes from the base_back string resource, while its
 * spoken description stays the fixed English "Back". Each tap calls onBack.
 */
package global.cloudcoin.qmail

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import global.cloudcoin.qmail.R.string.base_back

internal class SettingsBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        TextButton(onBack, modifier = Modifier.semantics {
            contentDescription = "Back"
        }) {
            TextSm(localizedString(base_back))
        }
    }
}
