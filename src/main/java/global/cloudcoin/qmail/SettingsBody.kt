/*
 * Lays out the settings screen as one scrolling column: an About card, a clickable Advanced card,
 * then trailing loading and error rows. It turns the fields of the plain SettingsUiState given at
 * construction into text. The diagnostics and retry callbacks are invoked exactly as given.
 */
package global.cloudcoin.qmail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import global.cloudcoin.qmail.ui.components.SectionLabel
import global.cloudcoin.qmail.ui.components.ThemedCard
import global.cloudcoin.qmail.ui.theme.QmailTheme

/**
 * Body of the settings screen; state is read fresh on each invoke, so the card
 * and error sections track whatever SettingsUiState is passed in.
 */
internal class SettingsBody(
    private val onDiagnosticsClick: () -> Unit,
    private val state: SettingsUiState,
    private val onRetry: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
        // with it; the test tag marks the whole screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .testTag("settings_screen")
                .semantics { contentDescription = "Settings" },
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Marking section labels as headings lets screen readers jump between sections.
            SectionLabel("ABOUT", Modifier.semantics { heading() })
            ThemedCard(Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // With versionName 0.1.0 and versionCode 1 this reads "QMail for Android 0.1.0
                    // (1)" and is spoken as "App version 0.1.0 code 1".
                    Text(
                        text = "QMail for Android " + state.versionName + " (" + state.versionCode + ")",
                        modifier = Modifier.semantics {
                            contentDescription =
                                "App version " + state.versionName + " code " + state.versionCode
                        },
                        color = QmailTheme.colors.textPrimary,
                        fontWeight = FontWeight.Medium
                    )
                    // A null abiVersion shows an explanatory line instead of a key-value row.
                    if (state.abiVersion != null) {
                        IdentityKeyValueRow("Core-link ABI", state.abiVersion.toString())
                    } else {
                        Text(
                            text = "Core-link ABI version not available in this build path",
                            color = QmailTheme.colors.textTertiary,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Shows the address when known, otherwise only whether an identity exists
                    val identityText = if (!state.identityPresent) {
                        "No identity installed"
                    } else if (!state.identityAddress.isNullOrBlank()) {
                        state.identityAddress
                    } else {
                        "Present"
                    }
                    // Example: with an identity present and a blank address the row shows
                    // "Present"; with no identity it shows "No identity installed" whatever the
                    // address.
                    IdentityKeyValueRow("Identity", identityText ?: "")
                }
            }
            SectionLabel("ADVANCED", Modifier.semantics { heading() })
            // The whole card is the tap target, at least 48 dp tall, and calls onDiagnosticsClick.
            ThemedCard(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(onClick = onDiagnosticsClick)
                    .semantics { contentDescription = "Open developer diagnostics from settings" }
            ) {
                Text("Developer diagnostics", modifier = Modifier.padding(16.dp))
            }
            // Loading and error rows are added below the cards rather than replacing them, so both
            // can show at once.
            if (state.loading) {
                LoadingInline("Loading settings")
            }
            // Copied to a local so the null check smart-casts it for InlineError.
            val error = state.error
            if (error != null) {
                InlineError(error)
                // Retry calls onRetry directly; the button is present only while an error is set.
                GradientButton(
                    onRetry,
                    Modifier.semantics { contentDescription = "Retry settings load" }
                ) {
                    Text("Retry")
                }
            }
        }
    }
}
