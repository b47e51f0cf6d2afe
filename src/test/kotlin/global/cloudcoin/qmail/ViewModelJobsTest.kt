package global.cloudcoin.qmail

import android.os.StatFs
import androidx.compose.runtime.snapshots.Snapshot
import androidx.core.content.FileProvider
import global.cloudcoin.qmail.native_.QmailSdk
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** Jobs whose work lies in a view model or the engine client, driven through them. */
@RunWith(RobolectricTestRunner::class)
class ViewModelJobsTest {
    /**
     * before sets qmail.network.dir before any request reaches the engine; after closes the app's
     * client and deletes the folder.
     */
    @get:Rule val net = NetworkRule()

    @Test
    fun messageListPagesTheFolderAndListsDrafts() {
        val address = net.installIdentity()
        // The thirty self-sent messages fill the inbox once synced: 25 come on the first page,
        // loadMore adds the last 5, and the distinct count catches a second page that repeats rows
        // of the first.
        repeat(30) { io { sendMessage(listOf(address), "M$it", "", emptyList()) } }
        io { syncOnce(30_000, 30) }
        io { draftSave("Plan", "Draft body", "1.2@bit", "") }
        val inbox = MessageListViewModel(repo(), MailFolder.INBOX)
        settle { !inbox.state.value.loading }
        assertEquals(25, inbox.state.value.messages.size)
        assertTrue(inbox.state.value.hasMore)
        inbox.loadMore()
        settle { !inbox.state.value.loadingMore }
        assertEquals(30, inbox.state.value.messages.map { it.emailId }.distinct().size)
        assertFalse(inbox.state.value.hasMore)
        val drafts = MessageListViewModel(repo(), MailFolder.DRAFTS)
        settle { !drafts.state.value.loading }
        assertEquals(listOf("Plan"), drafts.state.value.messages.map { it.subject })
        assertEquals("1 recipient(s)", drafts.state.value.messages.single().sender)
    }

    @Test
    fun composeAutosavesOneDraftAndDeletesItAfterSending() {
        val address = net.installIdentity()
        // A zero debounce makes each edit save at once, so the two subject edits below give two
        // save requests.
        val compose = ComposeViewModel(app(), repo(), autosaveDebounceMs = 0)
        settle { compose.state.value.limits != null }
        // Queued behind the view model's first loads, so those are all answered once it returns.
        io { contactsList() }
        // The second edit comes while the engine is saving the first: one draft, no error.
        engineHeld {
            compose.updateSubject("Plan")
            awaitRequestInEngine()
            compose.updateSubject("Plans")
        }
        settle { compose.state.value.saved && !compose.state.value.saving }
        assertNull(compose.state.value.draftError)
        // Adding a recipient updates the same draft: the list still holds only draftId, now with
        // one recipient.
        compose.updateTo(address)
        settle { compose.state.value.saved }
        val draftId = compose.state.value.draftEmailId
        assertEquals(listOf(draftId), io { draftsList(10, 0) }.drafts.map { it.emailId })
        assertEquals(1, io { draftsList(10, 0) }.drafts.single().recipientCount)
        compose.updateBody("See you")
        // Sending removes the autosaved draft, so the total drops to 0; the later edit starts a
        // new draft, which discardDraft deletes before it calls its callback.
        compose.sendMessage()
        settle { compose.state.value.sendResult != null }
        assertEquals(0, io { draftsList(10, 0) }.total)
        compose.updateSubject("Later")
        settle { compose.state.value.saved }
        var left = false
        compose.discardDraft { left = true }
        settle { left }
        assertNull(compose.state.value.draftEmailId)
        assertEquals(0, io { draftsList(10, 0) }.total)
    }

    @Test
    fun composeStagesPickedDocumentsAndSendsThem() {
        val address = net.installIdentity()
        // Registers block counts for filesDir so that StatFs queries on it report free space while
        // the picked file is staged.
        ShadowStatFs.registerStats(app().filesDir, 100_000, 90_000, 90_000)
        val picked = File(app().filesDir, "qmail_exports/pick/report.pdf").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { 7 }) }
        // getUriForFile throws when no root of this authority covers the file, so the picked file
        // must lie under such a root.
        val uri = FileProvider.getUriForFile(app(), "global.cloudcoin.qmail.files", picked)
        // A one-minute debounce keeps autosave from running during this test.
        val compose = ComposeViewModel(app(), repo(), autosaveDebounceMs = 60_000)
        settle { compose.state.value.limits != null }
        compose.attachUris(listOf(uri))
        settle { !compose.state.value.attaching }
        assertEquals(listOf("report.pdf" to 2048L), compose.state.value.attachments.map { it.name to it.sizeBytes })
        compose.updateTo(address)
        compose.updateSubject("Report")
        compose.sendMessage()
        settle { compose.state.value.sendResult != null }
        // The one staged attachment is counted in the send result, and after sync the received
        // copy still has its 2048 bytes.
        assertEquals(1, compose.state.value.sendResult!!.attachmentCount)
        io { syncOnce(30_000, 25) }
        val received = io { listMessages(MailFolder.INBOX, 1, 0) }.messages.single()
        assertEquals(2048L, io { listAttachments(received.emailId) }.single().sizeBytes)
    }

    @Test
    fun toFieldSuggestsContactsAndInsertsTheChosenAddress() {
        net.installIdentity()
        io { contactAdd(serialNumber = 4660, denomination = null, firstName = "Ada", lastName = null, trustLevel = null) }
        io { contactAdd(serialNumber = 9999, denomination = null, firstName = "Bob", lastName = null, trustLevel = null) }
        val compose = ComposeViewModel(app(), repo(), autosaveDebounceMs = 60_000)
        settle { compose.state.value.contacts.size == 2 }
        // Only the text after the last comma, "ad", is matched, so Ada is suggested and Bob is
        // not; choosing her replaces that text with her address, where 4660 = 0x1234 gives
        // 0.18.52@bit.
        compose.updateTo("1.2.3@bit, ad")
        assertEquals(listOf("Ada"), compose.state.value.suggestions.map { it.firstName })
        compose.selectContactSuggestion(compose.state.value.suggestions.single())
        assertEquals("1.2.3@bit, 0.18.52@bit", compose.state.value.to)
        assertTrue(compose.state.value.suggestions.isEmpty())
    }

    @Test
    fun diagnosticsRunsEveryEngineCallAndKeepsTheRawEnvelopes() {
        // Coin 4660 with code 0 becomes the identity at install; coin 5 with code 1 is worth 10 CC
        // and goes to the wallet.
        net.locker("DIAG-1", 4660L to 0, 5L to 1)
        val diagnostics = DiagnosticsViewModel(app())
        diagnostics.runDiagnostics()
        settle { diagnostics.state.abiVersion != null && !diagnostics.state.loading }
        assertEquals(1, diagnostics.state.abiVersion)
        assertEquals(false, diagnostics.state.identity?.present)
        diagnostics.syncNow()
        settle { !diagnostics.state.syncing }
        // Before any identity is installed the sync fails with identity_missing, and the view
        // model shows this hint.
        assertEquals("No identity provisioned - see docs", diagnostics.state.syncHint)
        // Lower case is accepted because the engine trims and uppercases locker codes, so "diag-1"
        // opens locker DIAG-1.
        diagnostics.updateLockerCode("diag-1")
        diagnostics.installIdentity()
        settle { !diagnostics.state.installingIdentity && !diagnostics.state.loading }
        diagnostics.updateExportAmount("5")
        // Exporting 5 CC from a single 10 CC coin needs change: the coin becomes ten 1 CC coins,
        // five are exported, and the balance falls from 10 to 5.
        diagnostics.exportFunds()
        settle { !diagnostics.state.exportingFunds }
        assertEquals(5L, diagnostics.state.walletExportReceipt!!.valueExported)
        // The raw envelope kept for the export shows the locker code only as ***.
        assertTrue(diagnostics.state.rawEnvelopes.getValue("qmail.wallet.export").contains("\"locker_code\":\"***\""))
        assertEquals(5.0, diagnostics.state.balance!!.totalValue, 0.0)
        val note = File(app().filesDir, "qmail_staging/d/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        sendToSelfAndSync(diagnostics.state.identity!!.address!!, "Filed", listOf(StagedAttachment("a", "a.txt", 1, note.path)))
        sendToSelfAndSync(diagnostics.state.identity!!.address!!, "Plain")
        // Maps each subject to the inbox item the view model opens; the two messages fit on one
        // page of two.
        val inbox = io { listMessages(MailFolder.INBOX, 2, 0) }.messages.associate { it.subject to InboxMessage(it.emailId, it.subject, false) }
        // Another message opened before the first one's answers are in never shows them.
        val shown = mutableListOf<MessageDetail>()
        // Records the message detail held at every global snapshot write, so a detail that is
        // shown only briefly is caught too.
        val observer = Snapshot.registerGlobalWriteObserver { diagnostics.state.messageDetail?.let { shown += it } }
        // Both opens and the dismiss happen while the engine is held, so the requests for Filed
        // are still waiting when Plain is opened.
        engineHeld {
            diagnostics.openMessage(inbox.getValue("Filed"))
            diagnostics.dismissMessage()
            diagnostics.openMessage(inbox.getValue("Plain"))
        }
        settle { diagnostics.state.messageDetail?.run { !loading && !attachmentsLoading } == true }
        observer.dispose()
        assertEquals("Body of Plain", diagnostics.state.messageDetail!!.body)
        // Only Plain's body ever appeared, and no attachment did, since Plain has none and Filed's
        // never showed.
        assertEquals(listOf("Body of Plain"), shown.filter { it.body.isNotEmpty() }.map { it.body }.distinct())
        assertTrue(shown.all { it.attachments.isEmpty() })
    }

    @Test
    fun engineLifecycleAllowsOneStartedInstanceAtATime() {
        val dir = File(app().filesDir, "lifecycle")
        val sdk = QmailSdk(dir)
        // A second QmailSdk while the first is open throws, and so does execute before start.
        assertEquals("Only one QmailSdk instance may exist per process", assertThrows(IllegalStateException::class.java) { QmailSdk(dir) }.message)
        assertEquals("QmailSdk is not started", assertThrows(IllegalStateException::class.java) { onBackground { sdk.execute(qmailRequest("qmail.identity.status")) } }.message)
        sdk.start()
        assertEquals("qmail_sdk_start failed: QMAIL_SDK_ALREADY_STARTED", assertThrows(IllegalStateException::class.java) { sdk.start() }.message)
        assertTrue(onBackground { sdk.execute(qmailRequest("qmail.identity.status")) }.contains("\"present\":false"))
        // A closed instance cannot start again, but once it is closed the process may create a new
        // one.
        sdk.close()
        assertEquals("QmailSdk is closed", assertThrows(IllegalStateException::class.java) { sdk.start() }.message)
        QmailSdk(dir).close()
        // The app's client starts its engine lazily and can be closed and used again.
        assertNull(io { identityStatus() }.address)
        // Closing the app's client between calls: the next call starts an engine again and still
        // answers.
        onBackground { app().qmailClient.close() }
        assertNotNull(io { walletBalance() })
    }
}
