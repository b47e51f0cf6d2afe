/*
 * Unit-tests the plain helpers behind the screens with tiny inputs, each assertion pinning one
 * rule, usually at its boundary. The rules covered include byte limits, recipient parsing,
 * envelope and error-code mapping, paging sums, autosave decisions, staging limits and result
 * labels. The compose limits are set small so that a few characters trip each check. failed()
 * builds a failure envelope in the JSON shape the parsers read.
 */
package global.cloudcoin.qmail

import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: validation, envelopes and error mapping, paging, autosave, staging, input. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Subjects may use 4 UTF-8 bytes and bodies 6, so two-byte characters such as é reach the
     * limits quickly.
     */
    private val limits = ComposeLimits(recipientsMax = 2, subjectMaxBytes = 4, bodyMaxBytes = 6, attachmentsMaxCount = 1, attachmentMaxBytes = 10)

    private fun failed(domain: String, code: String) =
        """{"ok":false,"error":{"domain":"$domain","code":"$code","message":"m"}}"""

    @Test
    fun composeValidationReportsTheFirstFailureInOrder() {
        // Checks run in a fixed order and report only the first failure: recipients, their count,
        // each address, subject, body, then attachments.
        assertEquals("At least one recipient is required", validateCompose(emptyList(), "", "", 0, limits))
        assertEquals("Too many recipients: 3/2", validateCompose(listOf("1.2@bit", "1.3@bit", "1.4@bit"), "", "", 0, limits))
        // A single number before @bit is not dotted-decimal, while 1.2@bit passes.
        assertEquals("Invalid dotted-decimal address: 12@bit", validateCompose(listOf("1.2@bit", "12@bit"), "", "", 0, limits))
        // ééé takes 6 UTF-8 bytes, over the subject's limit of 4.
        assertEquals("Subject exceeds 4 UTF-8 bytes", validateCompose(listOf("1.2@bit"), "ééé", "", 0, limits))
        // Here the subject éé is exactly 4 bytes and passes, so the 7-byte body is the first
        // failure.
        assertEquals("Body exceeds 6 UTF-8 bytes", validateCompose(listOf("1.2@bit"), "éé", "1234567", 0, limits))
        assertEquals("Too many attachments: 2/1", validateCompose(listOf("1.2@bit"), "", "", 2, limits))
        // Values exactly at each limit pass: a 4-byte subject, a 6-byte body and one attachment.
        assertNull(validateCompose(listOf("1.2@bit"), "abcd", "123456", 1, limits))
        // Without limits, the state reports that they are loading and sending stays off. Once
        // limits are given, a valid recipient can send.
        assertEquals("Send limits are loading", ComposeUiState(to = "1.2@bit").validationError)
        assertFalse(ComposeUiState(to = "1.2@bit").canSend)
        assertTrue(ComposeUiState(to = "1.2@bit", limits = limits).canSend)
    }

    @Test
    fun recipientsSplitOnCommasAndNewLinesAndSuggestionsReplaceTheLastToken() {
        // Splits on commas and newlines, trims each part and drops the empty ones.
        assertEquals(listOf("1.2@bit", "3.4@bit", "5.6@bit"), parseRecipients(" 1.2@bit,3.4@bit\n 5.6@bit ,, "))
        // The token being typed is the trimmed text after the last comma, which is empty right
        // after a comma.
        assertEquals("ad", currentRecipientToken("1.2@bit, ad"))
        assertEquals("", currentRecipientToken("1.2@bit, "))
        // Replaces the partial token ad, drops the empty token between the double commas and
        // rejoins with a comma and a space.
        assertEquals("1.2@bit, 0.18.52@bit", insertRecipientAddress("1.2@bit,, ad", "0.18.52@bit"))
        val ada = Contact(1, 0, "Ada", "", "0.0.1@bit", "", "", "", false, 0, 0, 1, 0, 0, 0)
        val bob = ada.copy(serialNumber = 2, firstName = "Bob", autoAddress = "0.0.2@bit", sendCount = 9)
        val cy = ada.copy(serialNumber = 3, firstName = "Cy", autoAddress = "0.0.3@bit", isFavorite = true)
        // Display order puts favourites first, then higher send counts: Cy, then Bob with 9 sends,
        // then Ada.
        assertEquals(listOf(cy, bob, ada), listOf(ada, bob, cy).sortContactsForDisplay())
        // The query matches address text, so only Bob's 0.0.2 address qualifies.
        assertEquals(listOf(bob), filterContactsForAutocomplete(listOf(ada, bob, cy), "0.0.2"))
        // An empty query matches everyone, and limit 1 keeps only Cy, the first in display order.
        assertEquals(listOf(cy), filterContactsForAutocomplete(listOf(ada, bob, cy), "", limit = 1))
    }

    @Test
    fun envelopesRenderTheirErrorsAndFailedListsComeBackEmpty() {
        assertNull(renderEnvelopeError("""{"ok":true,"result":{}}"""))
        assertNull(parseIdentitySummaryOrNull("""{"ok":true}"""))
        // ok must be a boolean, and a string value makes the envelope invalid.
        assertEquals("Invalid response envelope", renderEnvelopeError("""{"ok":"yes"}"""))
        assertEquals("mail/not_found: m", renderEnvelopeError(failed("mail", "not_found")))
        // Single-item parsers throw the same domain/code: message text, while the list parsers
        // below return empty lists.
        assertEquals("mail/not_found: m", assertThrows(IllegalArgumentException::class.java) { parseMailMessageDetail(failed("mail", "not_found")) }.message)
        assertEquals(emptyList<FolderCount>(), parseFolderCounts(failed("mail", "x")))
        assertEquals(emptyList<ListedAttachment>(), parseListedAttachments(failed("mail", "x")))
        // A successful envelope of the wrong shape throws instead of becoming an empty list.
        assertThrows(org.json.JSONException::class.java) {
            parseFolderCounts("""{"ok":true,"result":{"folders":{"inbox":{"total":1,"unread":0}}}}""")
        }
        val page = parseMailMessagePage(
            """{"ok":true,"result":{"folder":0,"limit":1,"offset":0,"total_in_folder":2,"unread_count":1,"emails":[
              {"email_id":"7","folder":0,"sender_sn":42,"subject":"s","is_read":false,"is_starred":false,"sent_timestamp":5,"attachment_count":0}]}}""",
        )
        // The sender label is built from sender_sn as SN 42, and the timestamp comes from
        // sent_timestamp.
        assertEquals("SN 42" to 5L, page.messages.single().sender to page.messages.single().timestamp)
        // Offset 0 plus 1 email is less than the folder total of 2, so more emails follow.
        assertTrue(page.hasMore)
    }

    @Test
    fun engineErrorCodesMapToTheirMessages() {
        // The code is the text after the slash and before the colon. Without a colon, it runs to
        // the end.
        assertEquals("locker_not_found", identityErrorCode("identity/locker_not_found: x"))
        assertEquals("timeout", identityErrorCode("network/timeout"))
        assertNull(identityErrorCode("no slash here"))
        // A blank code yields null.
        assertNull(identityErrorCode("a/ : b"))
        assertEquals("An identity is already installed on this device.", mapIdentityInstallErrorMessage("identity/identity_present: m"))
        assertTrue(isIdentityPresentError(IllegalArgumentException("identity/identity_present: m")))
        assertFalse(isIdentityPresentError(IllegalStateException()))
        assertEquals("That locker code format is not valid.", mapIdentityInstallErrorMessage("params/invalid_params: m"))
        assertEquals("No identity was found for that locker code.", mapIdentityInstallErrorMessage("identity/locker_not_found: m"))
        val offline = "Could not reach the network. Check your connection and try again."
        assertEquals(offline, mapIdentityInstallErrorMessage("network/transport_unavailable: m"))
        // The network domain is matched regardless of case.
        assertEquals(offline, mapIdentityInstallErrorMessage("Network/down: m"))
        // An exception without a message falls back to the generic text.
        assertEquals("Could not install identity. Please try again.", mapIdentityInstallError(IllegalStateException()))
        assertEquals("No funds were found for that locker code.", mapWalletAddFundsErrorMessage("wallet/locker_not_found: m"))
        assertEquals("Not enough funds in your wallet.", mapWalletExportErrorMessage("wallet/insufficient_funds: m"))
        assertEquals("Enter a positive whole number of CC.", mapWalletExportErrorMessage("wallet/invalid_params: m"))
        assertEquals(offline, mapWalletHealErrorMessage("network/transport_unavailable: m"))
        // A failed heal envelope carries no code, so it always maps to the generic message.
        val heal = assertThrows(IllegalArgumentException::class.java) { parseWalletHealResult(failed("network", "transport_unavailable")) }
        assertEquals("Could not heal wallet. Please try again.", mapWalletHealError(heal))
    }

    @Test
    fun pagesKnowWhetherMoreFollowAndDraftsBecomeMessages() {
        val drafts = DraftPage(
            listOf(DraftSummary("d1", "Hi", "b", 9, 0, false), DraftSummary("d2", "Yo", "c", 8, 3, true)),
            count = 2, limit = 2, offset = 2, total = 5,
        )
        // Offset 2 plus 2 drafts gives 4, which is below the total of 5, so more drafts follow.
        assertTrue(drafts.hasMore)
        val asMessages = draftSummariesAsMessages(drafts)
        // A draft with no recipients shows Draft as its sender, and any other draft shows its
        // recipient count.
        assertEquals(listOf("Draft", "3 recipient(s)"), asMessages.messages.map { it.sender })
        assertEquals(MailFolder.DRAFTS to 5, asMessages.folder to asMessages.totalInFolder)
        assertTrue(asMessages.hasMore)
        // At offset 3, 3 plus 2 equals the total of 5, so nothing more follows.
        assertFalse(asMessages.copy(offset = 3).hasMore)
    }

    @Test
    fun autosaveSavesContentOnceThenUpdatesIt() {
        // All-blank fields save nothing, even when a draft id exists.
        assertEquals(DraftAutosaveDecision(false, false), draftAutosaveDecision(" ", "", "\n", "d1"))
        // Content with no draft id sets only the first flag, and a blank id counts as none.
        assertEquals(DraftAutosaveDecision(true, false), draftAutosaveDecision("", "s", "", null))
        assertEquals(DraftAutosaveDecision(true, false), draftAutosaveDecision("", "s", "", " "))
        // Content plus a real id sets both flags.
        assertEquals(DraftAutosaveDecision(true, true), draftAutosaveDecision("", "", "b", "d1"))
    }

    @Test
    fun stagingCopiesWithinTheSizeAndFreeSpaceLimits() {
        val dir = Files.createTempDirectory("staging").toFile()
        val free = COPY_HEADROOM_BYTES + 100
        val target = File(dir, "a/b.bin")
        // Copies 5 bytes with a limit of 10 and a declared size of 5, returns the count and
        // creates the missing parent folder.
        assertEquals(5L, boundedCopy(ByteArrayInputStream(ByteArray(5)), target, 10, 5, free))
        assertEquals(5L, target.length())
        // A declared size of 11, over the limit of 10, is refused.
        assertTrue(assertThrows(IllegalArgumentException::class.java) { boundedCopy(ByteArrayInputStream(ByteArray(1)), target, 10, 11, free) }.message!!.startsWith("Attachment is"))
        // Free space one byte below COPY_HEADROOM_BYTES fails even for a 1-byte copy.
        assertEquals("Not enough free space (32 MiB must remain)", assertThrows(IllegalArgumentException::class.java) { boundedCopy(ByteArrayInputStream(ByteArray(1)), target, 10, null, COPY_HEADROOM_BYTES - 1) }.message)
        // A stream longer than it declared is cut off at the limit and leaves no file behind.
        assertThrows(IllegalArgumentException::class.java) { boundedCopy(ByteArrayInputStream(ByteArray(20_000)), target, 10_000, 1, free + 20_000) }
        // The failed copy also removed the 5-byte file that the first copy left at this path.
        assertFalse(target.exists())
        // Only the last path segment is kept.
        assertEquals("report_v2.pdf", sanitizeFileName("C:\\docs\\report_v2.pdf"))
        // The leading ../ is dropped, and each é becomes an underscore.
        assertEquals("r_sum_.txt", sanitizeFileName("../r\u00e9sum\u00e9.txt"))
        // The name .. falls back to attachment.
        assertEquals("attachment", sanitizeFileName(".."))
        // Even pdf maps to the generic binary type.
        assertEquals("application/octet-stream", safeAttachmentMime("pdf"))
        dir.deleteRecursively()
    }

    @Test
    fun lockerCodesAndContactInputsAreParsed() {
        // Surrounding spaces and lower case are allowed, but blank input, inner spaces and
        // semicolons are not.
        assertTrue(isLockerCodeValid(" abcd-1234 "))
        assertFalse(isLockerCodeValid("  "))
        assertFalse(isLockerCodeValid("AB CD"))
        assertFalse(isLockerCodeValid("ABC;1"))
        assertEquals(12L, parseSerialNumberInput(" 12 "))
        // Zero, negative, non-numeric and empty inputs give null.
        listOf("0", "-3", "x", "").forEach { assertNull(parseSerialNumberInput(it)) }
        assertEquals(-7, parseOptionalDenomination("-7"))
        assertNull(parseOptionalDenomination("7"))
        assertEquals(1, parseOptionalTrustLevel("1"))
        assertNull(parseOptionalTrustLevel("2"))
        // A blank trust level still allows adding, but an unparseable denomination blocks it.
        assertTrue(ContactsUiState(serialNumber = "5", trustLevel = "").canAdd)
        assertFalse(ContactsUiState(serialNumber = "5", denomination = "9").canAdd)
        // With this balance, exporting 11 is refused and exactly 10 is allowed.
        assertFalse(WalletUiState(exportAmount = "11", balance = WalletBalance(1, 0, 10.0, 0.0, 10.0)).canExport)
        assertTrue(WalletUiState(exportAmount = "10", balance = WalletBalance(1, 0, 10.0, 0.0, 10.0)).canExport)
    }

    @Test
    fun resultsBecomeLabelsAndDecisions() {
        val sync = SyncResult(2, 0, true, 0, 0, listOf(SyncServerStatus(0, true, true, false, 0), SyncServerStatus(1, true, false, false, 1)))
        // Two new messages with none downloaded post no notification.
        assertFalse(syncNotificationDecision(sync).shouldNotify)
        // The notification count follows downloadedCount.
        assertEquals(SyncNotificationDecision(true, 3), syncNotificationDecision(sync.copy(downloadedCount = 3)))
        // The label adds the reachable servers out of all servers, with a timeout note.
        assertEquals("Sync: 2 new, 0 downloaded; 1/2 servers reachable (timed out)", syncResultLabel(sync))
        assertEquals("3 deleted", emptyTrashResultLabel(3, 0))
        // The failed part appears only when some deletions failed.
        assertEquals("3 deleted, 2 failed", emptyTrashResultLabel(deleted = 3, failed = 2))
        // Every folder appears, in MailFolder.ordered order, even when only Trash has a count.
        assertEquals(MailFolder.ordered, folderRows(listOf(FolderCount(MailFolder.TRASH, 4, 1))).map { it.folder })
        // Trash, fourth in that order, takes its total of 4.
        assertEquals(4L, folderRows(listOf(FolderCount(MailFolder.TRASH, 4, 1)))[3].total)
        // 2.375 is shown to two decimals as 2.38, and an identity denomination keeps its decimals
        // and gains the CC suffix.
        assertEquals("2.38" to "0.01 CC", formatCc(2.375) to formatIdentityDenomination(0.01))
        val empty = WalletHealSummary("Mail", true, 0, false, 0, 0, WalletBalance(0, 0, 0.0, 0.0, 0.0))
        // A heal result whose only summary holds zero counts and a zero balance gives no hint.
        assertNull(mailWalletHealthHint(WalletHealResult(0, false, listOf(empty))))
    }
}
