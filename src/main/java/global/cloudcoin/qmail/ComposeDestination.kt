/*
 * Navigation destination for the compose screen. It obtains a ComposeViewModel and wires the back
 * and sent callbacks to shared navigation state. Both exits bump folderRefreshSignal so that
 * screens reading it pick up changes. A send also stores its result in lastSendResult before
 * returning to the folders route.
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

internal class ComposeDestination(
    private val repository: MailboxRepository,
    private val navController: NavHostController,
    private val folderRefreshSignal: MutableState<Int>,
    private val lastSendResult: MutableState<SendResult?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // The view model factory needs the Application, so the composition's context is narrowed
        // to its application context.
        val application = LocalContext.current.applicationContext as Application
        val viewModel = viewModel<ComposeViewModel>(
            factory = composeViewModelFactory(application, repository),
        )
        ComposeScreen(
            viewModel = viewModel,
            onBack = { refreshAndPopBack(navController, folderRefreshSignal) },
            onSent = { result ->
                sendResultAndNavigate(navController, lastSendResult, folderRefreshSignal, result)
            },
        )
    }

    private fun refreshAndPopBack(
        navController: NavHostController,
        folderRefreshSignal: MutableState<Int>,
    ) {
        // The signal is bumped before popping, so the screen underneath sees the new value when it
        // recomposes.
        folderRefreshSignal.value++
        navController.popBackStack()
    }

    private fun sendResultAndNavigate(
        navController: NavHostController,
        lastSendResult: MutableState<SendResult?>,
        folderRefreshSignal: MutableState<Int>,
        result: SendResult,
    ) {
        // The result is stored before navigating so the folders screen can read it on arrival.
        lastSendResult.value = result
        folderRefreshSignal.value++
        navController.navigate("folders") {
            popUpTo("folders")
            launchSingleTop = true
        }
    }
}
