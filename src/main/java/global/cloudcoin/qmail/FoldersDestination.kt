package global.cloudcoin.qmail

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class FoldersDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
    private val folderRefreshSignal: MutableState<Int>,
    private val lastSendResult: MutableState<SendResult?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scoped to this back stack entry, so the folder list view model survives recomposition
        // and returns with the entry.
        val viewModel: FolderListViewModel = viewModel(factory = folderListViewModelFactory(repository))
        FolderListScreen(
            viewModel = viewModel,
            refreshSignal = folderRefreshSignal.value,
            lastSendResult = lastSendResult.value,
            onOpenFolder = { folder -> navController.navigate("folder/${folder.wireName}") },
            onCompose = { navController.navigate("compose") },
            onContacts = { navController.navigate("contacts") },
            onIdentity = { navController.navigate("identity") },
            onWallet = { navController.navigate("wallet") },
            onSettings = { navController.navigate("settings") },
            onDiagnostics = { navController.navigate("diagnostics") },
        )
    }
}
