/*
 * Drives the mailbox through MainActivity with NetworkRule in place and an identity installed
 * before each test. Helpers open the menu, match buttons only inside dialogs, scroll lazy lists to
 * a text and click clickable nodes rather than same-named headings. Each test launches, waits for
 * the folder list and acts through semantics nodes. Many tests then check the stored data after
 * the activity closes, so both the screen and the saved result are covered.
 */
package global.cloudcoin.qmail

import android.Manifest
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.assertIsEnabled
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The mailbox's jobs, driven through MainActivity with an installed identity. */
@RunWith(RobolectricTestRunner::class)
class MailboxScreensTest {
    @get:Rule val net = NetworkRule()
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set by installIdentity before every test. It serves as the self-address for sends and as the
     * text the identity and settings screens must show.
     */
    private lateinit var address: String

    @Before
    fun identity() {
        address = net.installIdentity(70_000, 70_001L to 1)
    }

    /**
     * Every test starts from the folder list, and seeing Folders shows that the identity gate let
     * the app through.
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForText("Folders") }

    /**
     * Menu items can only be reached after the Menu button opens them.
     */
    private fun menu(item: String) {
        compose.onNodeWithText("Menu").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * Limiting matches to dialog descendants avoids hitting a same-labelled button on the screen
     * beneath, such as the row's Delete in the contacts test.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test
    fun folderListShowsCountsAndTheWalletAndOpensAFolder() {
        sendToSelfAndSync(address, "Hello")
        launch().use {
            // The folder list shows the wallet total before any folder is opened.
            compose.waitForText("Wallet: 10 CC")
            compose.onNodeWithText("Inbox").performClick()
            compose.waitForText("Hello")
            // The opened folder's header shows its message count.
            compose.onNodeWithText("1 messages").assertExists()
        }
    }

    @Test
    fun syncDownloadsNewMailAndPostsTheNotification() {
        // Without POST_NOTIFICATIONS granted, no notification could be posted and the count check
        // below would fail.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use {
            compose.onNodeWithText("Inbox").performClick()
            compose.waitForText("Inbox is empty")
            // This message exists only on the network, so nothing shows until the manual sync
            // below fetches it.
            io { sendMessage(listOf(address), "Fresh", "New mail", emptyList()) }
            compose.onNodeWithContentDescription("Sync now").performClick()
            compose.waitForText("Fresh")
            compose.waitForText("Sync: 1 new, 1 downloaded", substring = true)
        }
        // Checked after the activity closes: there is exactly one notification, titled for the
        // single downloaded message.
        val posted = shadowOf(app().getSystemService(NotificationManager::class.java)!!).allNotifications
        assertEquals(1, posted.size)
        assertEquals("1 new message", shadowOf(posted.single()).contentTitle)
        // A tap on it starts the app in the inbox.
        ActivityScenario.launch<MainActivity>(shadowOf(posted.single().contentIntent).savedIntent).use { compose.waitForText("Fresh") }
    }

    @Test
    fun emptyTrashConfirmsAndDeletesEveryTrashedMessage() {
        // Two self-sent messages are moved to Trash before launch by deleting them from the Inbox.
        repeat(2) { sendToSelfAndSync(address, "Old $it") }
        io { listMessages(MailFolder.INBOX, 25, 0) }.messages.forEach { io { messageDelete(it.emailId) } }
        launch().use {
            compose.onNodeWithText("Trash").performClick()
            compose.waitForText("Old 0")
            compose.onNodeWithText("Empty trash").performClick()
            // Emptying Trash needs the dialog's confirmation, and the result label then reports
            // both deletions.
            dialogButton("Delete all").performClick()
            compose.waitForText("2 deleted")
        }
        // Trash must be empty in the stored counts, not only on screen.
        assertEquals(0L, io { folderCounts() }.single { it.folder == MailFolder.TRASH }.total)
    }

    @Test
    fun detailShowsTheMessageAndDeletesToTrashThenPermanently() {
        sendToSelfAndSync(address, "Read me")
        launch().use {
            compose.onNodeWithText("Inbox").performClick()
            compose.waitForText("Read me")
            compose.onNodeWithText("Read me").performClick()
            compose.waitForText("Body of Read me")
            // The first delete, from the Inbox, moves the message to Trash without asking.
            compose.onNodeWithTag("detail_delete").performClick()
            compose.waitForText("Inbox is empty")
            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithText("Trash").performClick()
            compose.waitForText("Read me")
            compose.onNodeWithText("Read me").performClick()
            compose.waitForText("Body of Read me")
            compose.onNodeWithTag("detail_delete").performClick()
            // Deleting from Trash is permanent, so it needs a confirmation.
            dialogButton("Delete").performClick()
            compose.waitForText("Trash is empty")
        }
        // Every folder must be empty except Sent, which keeps its copy of each sent message.
        assertTrue(io { folderCounts() }.all { it.total == 0L || it.folder == MailFolder.SENT })
    }

    @Test
    fun attachmentsAreExportedAndOpenedWithAWarningForRiskyFiles() {
        // Two files are written into the app's staging folder, and the .sh file serves as the
        // risky type.
        val staged = listOf("notes.txt" to "plain words", "run.sh" to "echo hi").map { (name, text) ->
            val file = File(app().filesDir, "qmail_staging/t/$name").apply { parentFile!!.mkdirs(); writeText(text) }
            StagedAttachment(name, name, file.length(), file.path)
        }
        sendToSelfAndSync(address, "Files", staged)
        launch().use {
            compose.onNodeWithText("Inbox").performClick()
            compose.waitForText("Files")
            compose.onNodeWithText("Files").performClick()
            compose.waitForText("notes.txt")
            compose.onNodeWithContentDescription("Open notes.txt").performSemanticsAction(SemanticsActions.OnClick)
            // Opening a file starts an activity, so the test waits for that start before reading
            // it.
            compose.waitFor { shadowOf(app()).peekNextStartedActivity() != null }
            val chooser = shadowOf(app()).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the view intent, which must carry the text MIME type and a content
            // URI.
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("text/plain", view.type)
            // The URI names the app's content authority, the qmail_exports folder and the
            // message's id.
            assertEquals("content://global.cloudcoin.qmail.files/qmail_exports/${io { listMessages(MailFolder.INBOX, 1, 0) }.messages.single().emailId}/notes.txt", view.data.toString())
            compose.onNodeWithContentDescription("Open run.sh").performSemanticsAction(SemanticsActions.OnClick)
            // A shell script counts as risky, so nothing opens until the dialog's consent is
            // given.
            compose.waitForText("Open a risky file?")
            dialogButton("Open anyway").performClick()
            compose.waitFor { shadowOf(app()).peekNextStartedActivity() != null }
        }
    }

    @Test
    fun composeValidatesAndSendsThenShowsTheReceipt() {
        launch().use {
            // Discard keeps no draft and goes back.
            compose.onNodeWithText("Compose").performClick()
            compose.onNodeWithContentDescription("Message subject").performTextInput("Later")
            compose.onNodeWithText("Discard").performScrollTo().performClick()
            compose.waitForText("Folders")
            // Discarding must leave zero drafts in storage, even after a subject was typed.
            assertEquals(0, io { draftsList(10, 0) }.total)
            compose.onNodeWithText("Compose").performClick()
            // A semicolon is not a separator, so the whole entry is one token and fails the
            // dotted-decimal check.
            compose.onNodeWithTag("compose_to").performTextInput("$address; 1.2@bit")
            compose.onNodeWithContentDescription("Message subject").performTextInput("Hi")
            compose.onNodeWithContentDescription("Message body").performTextInput("Hello there")
            compose.waitForText("Invalid dotted-decimal address", substring = true)
            compose.onNodeWithTag("compose_to").performTextClearance()
            // With a comma, the two addresses split and both pass, so both recipients are
            // delivered below.
            compose.onNodeWithTag("compose_to").performTextInput("$address, 1.2.3@bit")
            // Send stays disabled until the send limits load, so the test waits up to 10 s for it
            // to become enabled.
            compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("compose_send").assertIsEnabled() }.isSuccess }
            compose.onNodeWithTag("compose_send").performScrollTo().performClick()
            compose.waitForText("Message sent")
            compose.onNodeWithText("2 delivered, 0 failed", substring = true).assertExists()
        }
        // One sent message is stored once in Sent, however many recipients it had.
        assertEquals(1L, io { folderCounts() }.single { it.folder == MailFolder.SENT }.total)
    }

    @Test
    fun contactsAreAddedFavoritedAndDeletedAfterConfirming() {
        launch().use {
            menu("Contacts")
            compose.waitForText("Add contact")
            // Only the serial and a first name are entered, and the row below shows the address
            // 0.18.52@bit for that serial.
            compose.onNodeWithTag("contacts_serial").performTextInput("4660")
            compose.onNodeWithContentDescription("Contact first name").performTextInput("Ada")
            compose.onNodeWithTag("contacts_add").performClick()
            scrollToText("0.18.52@bit")
            compose.onNodeWithContentDescription("Favorite Ada").performClick()
            // The favourite flag must reach storage, not just the icon.
            compose.waitFor { io { contactsList() }.single().isFavorite }
            compose.onNodeWithText("Delete").performClick()
            dialogButton("Delete").performClick()
            // After the delete is confirmed, the reloaded list header shows zero contacts.
            scrollToText("Contacts (0)")
        }
    }

    @Test
    fun identityScreenShowsTheAddress() {
        launch().use {
            menu("Identity")
            compose.waitForText(address)
            // The identity screen shows 1 CC alongside the address.
            compose.onNodeWithText("1 CC").assertExists()
        }
    }

    @Test
    fun walletAddsFundsExportsToALockerAndHeals() {
        // This locker is marked fracked, so the heal below has coins to fix once the funds are
        // added.
        net.locker("FUND-1", 80_000L to 2, 80_001L to 0, fracked = true)
        launch().use { scenario ->
            menu("Wallet")
            compose.waitForText("10 CC")
            // Like onboarding, the wallet screen must set FLAG_SECURE while it is open.
            scenario.onActivity { assertTrue(it.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE != 0) }
            // Lower-case input is accepted for the upper-case locker FUND-1.
            compose.onNodeWithTag("wallet_locker").performTextInput("fund-1")
            button("Add funds")
            compose.waitForText("Found 2 coins", substring = true)
            button("Heal wallet")
            // The exact label shows that both fracked coins were fixed and none remain.
            compose.waitForText("Mail wallet health: 2 fracked found, 2 fixed; 0 remain")
            // The amount field lies below the fold, so it is scrolled into view before typing.
            compose.onNodeWithTag("wallet_export_amount").performScrollTo().performTextInput("15")
            button("Export")
            compose.waitForText("Exported 15 CC", substring = true)
            button("Copy locker code")
        }
        // Read after the activity closes: the copied text is the export's locker code, and it must
        // name a locker file under the rule's folder.
        val copied = app().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(File(net.dir, "lockers/$copied.json").isFile)
        // The final balance reflects the added funds minus the 15 CC exported.
        assertEquals(96.0, io { walletBalance() }.totalValue, 0.0)
    }

    /** Waits until the list, reloaded after a change, holds [text], and scrolls to it. */
    private fun scrollToText(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /** Clicks the button (not the section title) that carries [text]. */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun settingsShowVersionEngineAndIdentityAndOpenDiagnostics() {
        launch().use {
            menu("Settings")
            // Settings must show the version line and then the identity's address.
            compose.waitForText("QMail for Android 0.1.0 (1)")
            compose.onNodeWithText(address).assertExists()
            compose.onNodeWithText("Developer diagnostics").performClick()
            compose.waitForText("Run diagnostics")
            compose.onNodeWithText("Run diagnostics").performClick()
            // The appearance of recipients_max shows that the diagnostics report was rendered.
            compose.waitForText("recipients_max")
        }
    }
}
