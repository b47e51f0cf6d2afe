package global.cloudcoin.qmail

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Back button whose accessibility label matches its visible text.
 */
internal class IdentityBackButton(private val onBack: () -> Unit) {
  @Composable
  operator fun invoke() {
    TextButton(
        onClick = onBack,
        modifier = Modifier.semantics { contentDescription = "Back" },
    ) { Text("Back") }
  }
}
