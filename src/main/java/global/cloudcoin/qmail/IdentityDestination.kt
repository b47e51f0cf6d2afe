package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Content for one nav destination: builds the identity view model from the repository and shows
 * the identity screen.
 */
internal class IdentityDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // viewModel() scopes the instance to this back stack entry, so it survives recomposition
        // and is created once per entry.
        val viewModel: IdentityViewModel = viewModel(factory = identityViewModelFactory(repository))
        IdentityScreen(viewModel = viewModel, onBack = { navController.popBackStack() })
    }
}
