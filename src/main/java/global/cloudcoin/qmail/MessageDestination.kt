/*
 * Navigation destination that shows one message's detail screen. It reads emailId from the back
 * stack entry and gets a detail view model for that id. It also wires the screen's two exits:
 * plain back only pops, while the aftermath exit first bumps the shared folder refresh counter.
 */
package global.cloudcoin.qmail

import android.app.Application
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MessageDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
    private val folderRefreshSignal: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing argument becomes an empty string, so the view model key is then just
        // "detail-".
        val emailId = backStackEntry.arguments?.getString("emailId").orEmpty()
        val application = LocalContext.current.applicationContext as Application
        val viewModel = viewModel<MessageDetailViewModel>(
            key = "detail-$emailId",
            factory = messageDetailViewModelFactory(application, repository, emailId),
        )
        MessageDetailScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onAftermath = { refreshAndPopBack(navController, folderRefreshSignal) },
        )
    }

    private fun refreshAndPopBack(
        navController: NavHostController,
        folderRefreshSignal: MutableState<Int>,
    ) {
        // Incremented before popping, e.g. 3 to 4, so every holder of the same state sees a new
        // value.
        folderRefreshSignal.value++
        navController.popBackStack()
    }
}
