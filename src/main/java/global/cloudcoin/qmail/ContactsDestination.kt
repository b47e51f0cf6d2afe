/*
 * Navigation destination for contacts. It builds a ContactsViewModel from the shared repository
 * and pops the back stack on back.
 */
package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ContactsDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // With no key, viewModel() returns the instance already held by the current
        // ViewModelStoreOwner, so the factory runs only when there is none.
        val viewModel = viewModel<ContactsViewModel>(
            factory = contactsViewModelFactory(repository),
        )
        ContactsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
        )
    }
}
