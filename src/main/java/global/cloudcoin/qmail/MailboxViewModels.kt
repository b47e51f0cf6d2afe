/*
 * Turns sync results into notification decisions and status labels, and builds ViewModelProvider
 * factories for each mailbox screen. Every factory wraps a creator lambda in simpleFactory, which
 * ignores the requested class and returns whatever the lambda builds, so each factory must only be
 * used for its matching ViewModel type. Constructor arguments such as the repository, folder or
 * email id are captured when the factory is built and reused on each create call.
 */
package global.cloudcoin.qmail

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import global.cloudcoin.qmail.native_.QmailNative

/**
 * Notify only when at least one message was downloaded. newMailCount is not consulted, so a result
 * with 3 new and 0 downloaded gives no notification.
 */
internal fun syncNotificationDecision(result: SyncResult): SyncNotificationDecision =
    SyncNotificationDecision(
        shouldNotify = result.downloadedCount > 0,
        downloadedCount = result.downloadedCount
    )

/**
 * For example, (4, 0) gives "4 deleted" and (4, 2) gives "4 deleted, 2 failed". A negative failed
 * count is treated like zero.
 */
internal fun emptyTrashResultLabel(deleted: Int, failed: Int): String =
    if (failed <= 0) "$deleted deleted" else "$deleted deleted, $failed failed"

/**
 * One line for the last sync, e.g. "Sync: 2 new, 2 downloaded; 24/25 servers reachable", with
 * "(timed out)" when the deadline ran out first.
 */
internal fun syncResultLabel(result: SyncResult): String = buildString {
    append("Sync: ${result.newMailCount} new, ${result.downloadedCount} downloaded")
    // The server part is left out entirely when no servers were reported, rather than printing
    // "0/0".
    if (result.servers.isNotEmpty()) {
        append("; ${result.servers.count { it.reachable }}/${result.servers.size} servers reachable")
    }
    if (result.timedOut) append(" (timed out)")
}

internal fun folderListViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { FolderListViewModel(repository) }

internal fun messageListViewModelFactory(
    repository: MailboxRepository,
    folder: MailFolder
): ViewModelProvider.Factory = simpleFactory { MessageListViewModel(repository, folder) }

internal fun messageDetailViewModelFactory(
    application: Application,
    repository: MailboxRepository,
    emailId: String
): ViewModelProvider.Factory = simpleFactory {
    MessageDetailViewModel(application, repository, emailId)
}

internal fun composeViewModelFactory(
    application: Application,
    repository: MailboxRepository
): ViewModelProvider.Factory = simpleFactory {
    ComposeViewModel(application, repository)
}

internal fun contactsViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { ContactsViewModel(repository) }

internal fun identityGateViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { IdentityGateViewModel(repository) }

internal fun onboardingViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { OnboardingViewModel(repository) }

internal fun identityViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { IdentityViewModel(repository) }

internal fun walletViewModelFactory(repository: MailboxRepository): ViewModelProvider.Factory =
    simpleFactory { WalletViewModel(repository) }

/**
 * abiVersionProvider defaults to asking the native library. Any throwable, such as the library not
 * being loaded, is turned into null.
 */
internal fun settingsViewModelFactory(
    repository: MailboxRepository,
    versionName: String,
    versionCode: Int,
    abiVersionProvider: () -> Int? = { runCatching { QmailNative.nativeAbiVersion() }.getOrNull() }
): ViewModelProvider.Factory = simpleFactory {
    SettingsViewModel(
        repository = repository,
        versionName = versionName,
        versionCode = versionCode,
        abiVersionProvider = abiVersionProvider
    )
}

private fun <T : ViewModel> simpleFactory(
    creator: () -> T
): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    // modelClass is not examined. The creator's instance is returned as whatever type was
    // requested.
    @Suppress("UNCHECKED_CAST")
    override fun <VM : ViewModel> create(modelClass: Class<VM>): VM = creator() as VM
}
