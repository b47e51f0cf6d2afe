/*
 * Navigation destination that ignores its scope and back-stack entry and only draws the
 * diagnostics content supplied at construction.
 */
package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal class DiagnosticsDestination(
    private val diagnosticsContent: @Composable () -> Unit,
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        diagnosticsContent()
    }
}
