/*
 * Hosts the whole Compose UI in one activity. On create it makes sure the notification channel
 * exists. It then hands the navigation host the app-wide repository, a diagnostics screen, an
 * inbox-open flag read from the launching intent, a notification-permission request and a
 * new-message notifier. The diagnostics model comes from ViewModelProvider, so it is kept across
 * configuration changes. Because it is lazy, it is only built when the diagnostics content is
 * first composed.
 */
package global.cloudcoin.qmail

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import global.cloudcoin.qmail.ui.theme.QmailTheme

class MainActivity : ComponentActivity() {

    // Diagnostics model, created on first use with a factory that only accepts DiagnosticsViewModel.
    private val diagnosticsViewModel: DiagnosticsViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                // A request for any other class fails here with IllegalArgumentException instead
                // of returning a wrongly cast model.
                require(modelClass == DiagnosticsViewModel::class.java)
                return DiagnosticsViewModel(application) as T
            }
        })[DiagnosticsViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application object must be a QmailApp, or this cast throws.
        val app = application as QmailApp
        // The channel is set up before the UI starts, so notifications posted through
        // onNewMessages have a channel to go to.
        MailboxNotifications.ensureChannel(this)
        setContent {
            // The launcher has to be registered inside composition. Its result callback is empty,
            // so a denial is simply ignored.
            val requestNotificationPermission =
                rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            QmailTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                    QmailNavHost(
                        repository = app.qmailRepository,
                        diagnosticsContent = { DiagnosticsScreen(diagnosticsViewModel) },
                        openInboxRequest = intent.getBooleanExtra("global.cloudcoin.qmail.OPEN_INBOX", false),
                        requestNotificationPermission = {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        },
                        onNewMessages = { count -> MailboxNotifications.postNewMessages(this, count) }
                    )
                }
            }
        }
    }

}
