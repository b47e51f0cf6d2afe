/*
 * Settings navigation destination that builds the settings view model with the fixed version name
 * "0.1.0", code 1 and a lambda reporting the native ABI version. It then wires back to pop and
 * diagnostics to navigate to the "diagnostics" route.
 */
package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import global.cloudcoin.qmail.native_.QmailNative

internal class SettingsDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The native ABI version is null when the native library can't be queried.
        val viewModel: SettingsViewModel = viewModel(
            factory = settingsViewModelFactory(repository, "0.1.0", 1) {
                // runCatching catches any Throwable, including a native link error, and turns it
                // into null.
                runCatching { QmailNative.nativeAbiVersion() }.getOrNull()
            }
        )

        fun goDiagnostics() {
            navController.navigate("diagnostics")
        }

        SettingsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onDiagnostics = { goDiagnostics() },
        )
    }
}
