/*
 * Navigation entry for the wallet: it shows WalletScreen backed by a WalletViewModel from
 * walletViewModelFactory, and its back action pops the nav stack.
 */
package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class WalletDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
) {

    @Composable operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // viewModel returns the instance held by the current ViewModelStoreOwner, so the factory
        // runs only when no instance exists yet.
        val viewModel: WalletViewModel = viewModel(factory = walletViewModelFactory(repository))
        WalletScreen(viewModel = viewModel, onBack = { navController.popBackStack() })
    }
}
