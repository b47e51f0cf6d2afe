/*
 * Navigation destination for one folder's message list. It reads the folder from the route, gets a
 * per-folder MessageListViewModel and wires the message, compose and sync callbacks to navigation
 * and to the shared refresh signal.
 */
package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FolderDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
    private val onSyncAttempt: () -> Unit,
    private val onSyncDownloaded: (Int) -> Unit,
    private val folderRefreshSignal: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing folder argument becomes an empty string before MailFolder.fromWireName
        // receives it.
        val folderArg = backStackEntry.arguments?.getString("folder").orEmpty()
        val folder = MailFolder.fromWireName(folderArg)
        // The key includes the wire name, so each folder gets its own view model in the same store
        // rather than reusing another folder's.
        val viewModel = viewModel<MessageListViewModel>(
            key = "messages-${folder.wireName}",
            factory = messageListViewModelFactory(repository, folder),
        )
        // Reading the signal here subscribes this destination to it. Every increment, whether from
        // trash emptying, sync side effects or the compose screen, then recomposes the screen with
        // the new value.
        val refreshSignal = folderRefreshSignal.value
        MessageListScreen(
            viewModel = viewModel,
            refreshSignal = refreshSignal,
            onBack = { navController.popBackStack() },
                    onMessageClick = { item -> navController.navigate("message/${item.emailId}") },
            onCompose = { navController.navigate("compose") },
            onSyncAttempt = onSyncAttempt,
            onTrashEmptied = { folderRefreshSignal.value++ },
            onSyncDownloaded = onSyncDownloaded,
            onSyncSideEffectsComplete = { folderRefreshSignal.value++ },
        )
    }
}
