/*
 * Stand-in for the mail engine inside the native library: answers every request of the app's
 * JSON protocol ({"v":1,"op":...,"params":{...}}) from state kept as plain JSON files under the
 * data dir it is given, and reaches its servers through EngineNetwork (a folder on this machine).
 *   identity.json  the installed identity coin      wallet.json    bank and fracked coins
 *   contacts.json  the address book                 mail.json      messages and drafts of the six folders
 *   attachments/   stored attachment files
 */
package global.cloudcoin.qmail.enginestub

import global.cloudcoin.qmail.native_.QmailHttpProvider
import java.io.File
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

internal class QmailEngine(private val dataDir: File) {
    var started = false
    var httpProvider: QmailHttpProvider? = null

    private class EngineError(val domain: String, val code: String, message: String) : Exception(message)

    fun execute(requestJson: String): String = try {
        val request = JSONObject(requestJson)
        if (request.optInt("v") != 1) fail("sdk", "invalid_params", "Unsupported protocol version")
        if (!started) fail("sdk", "not_started", "The engine is not started")
        val result = dispatch(request.getString("op"), request.optJSONObject("params") ?: JSONObject())
        JSONObject().put("ok", true).put("result", result).toString()
    } catch (error: EngineError) {
        envelopeError(error.domain, error.code, error.message.orEmpty())
    } catch (error: Exception) {
        envelopeError("sdk", "invalid_params", error.message ?: error.javaClass.simpleName)
    }

    private fun envelopeError(domain: String, code: String, message: String): String =
        JSONObject().put("ok", false)
            .put("error", JSONObject().put("domain", domain).put("code", code).put("message", message))
            .toString()

    private fun fail(domain: String, code: String, message: String): Nothing = throw EngineError(domain, code, message)

    private fun dispatch(op: String, p: JSONObject): JSONObject = when (op) {
        "sdk.capabilities" -> JSONObject().put(
            "limits",
            JSONObject().put("recipients_max", RECIPIENTS_MAX).put("subject_max_bytes", SUBJECT_MAX_BYTES)
                .put("body_max_bytes", BODY_MAX_BYTES).put("attachments_max_count", ATTACHMENTS_MAX_COUNT)
                .put("attachment_max_bytes", ATTACHMENT_MAX_BYTES),
        )
        "qmail.folders.list" -> JSONObject().put("folders", JSONArray(FOLDERS.map { JSONObject().put("name", it) }))
        "qmail.folders.counts" -> folderCounts()
        "qmail.messages.list" -> listMessages(p.getInt("folder"), p.optInt("limit", 25), p.optInt("offset", 0))
        "qmail.messages.get" -> getMessage(p.getString("email_id"))
        "qmail.messages.delete" -> deleteMessage(p.getString("email_id"), permanent = false)
        "qmail.messages.delete_permanent" -> deleteMessage(p.getString("email_id"), permanent = true)
        "qmail.messages.send" -> send(p)
        "qmail.attachments.list" -> listAttachments(p.getString("email_id"))
        "qmail.attachments.export" -> exportAttachment(p.getString("email_id"), p.getLong("attachment_id"), p.getString("dest_path"))
        "qmail.sync.once" -> syncOnce(p.optInt("max_downloads", Int.MAX_VALUE))
        "qmail.contacts.list" -> JSONObject().put("contacts", JSONArray(contacts()))
        "qmail.contacts.popular" -> JSONObject().put(
            "contacts",
            JSONArray(contacts().sortedByDescending { it.optLong("send_count") }.take(p.getInt("limit").coerceAtLeast(0))),
        )
        "qmail.contacts.add" -> addContact(p)
        "qmail.contacts.delete" -> deleteContact(p.getLong("serial_number"))
        "qmail.contacts.favorite" -> favoriteContact(p.getLong("serial_number"), p.getBoolean("favorite"))
        "qmail.drafts.list" -> listDrafts(p.optInt("limit", 25), p.optInt("offset", 0))
        "qmail.drafts.save" -> saveDraft(null, p)
        "qmail.drafts.update" -> saveDraft(p.getString("email_id"), p)
        "qmail.drafts.delete" -> deleteDraft(p.getString("email_id"))
        "qmail.identity.status" -> identityStatus()
        "qmail.identity.install" -> installIdentity(lockerCode(p))
        "qmail.wallet.balance" -> balance(wallet())
        "qmail.wallet.add_funds" -> addFunds(lockerCode(p))
        "qmail.wallet.export" -> export(p.getInt("amount"))
        "qmail.wallet.heal" -> heal()
        else -> fail("sdk", "unknown_op", "Unknown operation $op")
    }

    // ── Files ────────────────────────────────────────────────────────────────

    private fun load(name: String): JSONObject =
        File(dataDir, name).takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    private fun save(name: String, json: JSONObject) = File(dataDir, name).writeText(json.toString())

    private fun network(): EngineNetwork =
        EngineNetwork.fromSystemProperty() ?: fail("network", "transport_unavailable", "No network is configured")

    private fun now(): Long = System.currentTimeMillis() / 1000L

    // ── Mail store ───────────────────────────────────────────────────────────

    private fun mail(): JSONObject = load("mail.json").apply {
        if (!has("messages")) put("messages", JSONArray()).put("next_id", 1)
    }

    private fun messages(store: JSONObject): List<JSONObject> =
        store.getJSONArray("messages").let { array -> List(array.length()) { array.getJSONObject(it) } }

    private fun find(store: JSONObject, emailId: String): JSONObject =
        messages(store).firstOrNull { it.getString("email_id") == emailId }
            ?: fail("mail", "not_found", "No message $emailId")

    private fun addMessage(store: JSONObject, message: JSONObject): JSONObject {
        val id = store.getLong("next_id")
        store.put("next_id", id + 1)
        store.getJSONArray("messages").put(message.put("email_id", id.toString()))
        return message
    }

    private fun folderCounts(): JSONObject {
        val all = messages(mail())
        val folders = JSONObject()
        FOLDERS.forEachIndexed { id, name ->
            val inFolder = all.filter { it.getInt("folder") == id }
            folders.put(name, JSONObject().put("total", inFolder.size).put("unread", inFolder.count { !it.getBoolean("is_read") }))
        }
        return JSONObject().put("folders", folders)
    }

    private fun summary(message: JSONObject): JSONObject = JSONObject()
        .put("email_id", message.getString("email_id"))
        .put("folder", message.getInt("folder"))
        .put("sender_address", message.optString("sender_address"))
        .put("subject", message.optString("subject"))
        .put("body_preview", message.optString("body").take(PREVIEW_LENGTH))
        .put("is_read", message.getBoolean("is_read"))
        .put("is_starred", message.optBoolean("is_starred"))
        .put("received_timestamp", message.optLong("received_timestamp"))
        .put("sent_timestamp", message.optLong("sent_timestamp"))
        .put("attachment_count", message.optJSONArray("attachments")?.length() ?: 0)

    private fun newestFirst(messages: List<JSONObject>) =
        messages.sortedWith(compareByDescending<JSONObject> { maxOf(it.optLong("received_timestamp"), it.optLong("sent_timestamp")) }
            .thenByDescending { it.getString("email_id").toLong() })

    private fun listMessages(folder: Int, limit: Int, offset: Int): JSONObject {
        if (folder !in FOLDERS.indices || limit < 0 || offset < 0) fail("mail", "invalid_params", "Bad folder or paging")
        val inFolder = newestFirst(messages(mail()).filter { it.getInt("folder") == folder })
        return JSONObject().put("folder", folder)
            .put("emails", JSONArray(inFolder.drop(offset).take(limit).map(::summary)))
            .put("limit", limit).put("offset", offset)
            .put("total_in_folder", inFolder.size)
            .put("unread_count", inFolder.count { !it.getBoolean("is_read") })
    }

    private fun getMessage(emailId: String): JSONObject {
        val store = mail()
        val message = find(store, emailId).put("is_read", true)
        save("mail.json", store)
        return summary(message).put("body", message.optString("body"))
    }

    private fun deleteMessage(emailId: String, permanent: Boolean): JSONObject {
        val store = mail()
        val message = find(store, emailId)
        if (permanent) {
            attachmentsOf(message).forEach { File(dataDir, "attachments/${it.getLong("attachment_id")}").delete() }
            val kept = JSONArray(messages(store).filter { it !== message })
            store.put("messages", kept)
        } else {
            message.put("folder", TRASH)
        }
        save("mail.json", store)
        return JSONObject().put("email_id", emailId).put("deleted", true)
    }

    private fun attachmentsOf(message: JSONObject): List<JSONObject> =
        message.optJSONArray("attachments")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

    /** Keeps [bytes] as a stored attachment and returns its row. */
    private fun storeAttachment(store: JSONObject, name: String, bytes: ByteArray): JSONObject {
        val id = store.optLong("next_attachment_id", 1L)
        store.put("next_attachment_id", id + 1)
        File(dataDir, "attachments").apply { mkdirs() }.resolve(id.toString()).writeBytes(bytes)
        return JSONObject().put("attachment_id", id).put("name", name).put("mime_type", mimeOf(name)).put("size_bytes", bytes.size)
    }

    private fun listAttachments(emailId: String): JSONObject {
        val rows = attachmentsOf(find(mail(), emailId)).map { row ->
            JSONObject(row.toString()).put("storage_mode", STORED_LOCALLY)
                .put("dangerous", row.getString("name").substringAfterLast('.', "").lowercase() in DANGEROUS_EXTENSIONS)
        }
        return JSONObject().put("attachments", JSONArray(rows))
    }

    private fun exportAttachment(emailId: String, attachmentId: Long, destPath: String): JSONObject {
        attachmentsOf(find(mail(), emailId)).firstOrNull { it.getLong("attachment_id") == attachmentId }
            ?: fail("mail", "not_found", "No attachment $attachmentId in $emailId")
        val destination = File(destPath)
        if (!destination.isAbsolute) fail("mail", "invalid_params", "dest_path must be absolute")
        File(dataDir, "attachments/$attachmentId").copyTo(destination, overwrite = true)
        return JSONObject().put("email_id", emailId).put("attachment_id", attachmentId).put("dest_path", destPath)
    }

    // ── Sending and receiving ────────────────────────────────────────────────

    private fun send(p: JSONObject): JSONObject {
        val toJson = p.getJSONArray("to")
        val to = List(toJson.length()) { toJson.getString(it) }
        if (to.isEmpty() || to.size > RECIPIENTS_MAX || to.any { !ADDRESS.matches(it) }) {
            fail("mail", "invalid_params", "Recipients must be 1 to $RECIPIENTS_MAX dotted-decimal addresses")
        }
        val from = identity()?.getString("address") ?: fail("identity", "identity_missing", "No identity is installed")
        val subject = p.optString("subject")
        val body = p.optString("body")
        val files = p.optJSONArray("attachments")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()
        if (files.size > ATTACHMENTS_MAX_COUNT) fail("mail", "invalid_params", "Too many attachments")
        val payloads = files.map { file ->
            val source = File(file.getString("path"))
            if (!source.isFile || source.length() > ATTACHMENT_MAX_BYTES) fail("mail", "invalid_params", "Attachment ${file.optString("name")} is unreadable or too large")
            file.optString("name").ifBlank { source.name } to source.readBytes()
        }
        val net = network()
        val guid = UUID.randomUUID().toString().replace("-", "")
        val sentAt = now()
        val wire = JSONObject().put("file_guid", guid).put("sender_address", from).put("subject", subject).put("body", body)
            .put("sent_timestamp", sentAt)
            .put("attachments", JSONArray(payloads.map { (name, bytes) -> JSONObject().put("name", name).put("data", Base64.getEncoder().encodeToString(bytes)) }))
        val recipients = to.map { address ->
            val stored = net.deliver(address, guid, wire)
            JSONObject().put("address", address).put("accepted", stored > 0).put("raida_status", stored)
                .put("error", if (stored > 0) "" else "no_server_reachable")
        }
        val store = mail()
        val sent = addMessage(
            store,
            JSONObject().put("folder", SENT).put("sender_address", from).put("to", JSONArray(to)).put("subject", subject)
                .put("body", body).put("is_read", true).put("sent_timestamp", sentAt)
                .put("attachments", JSONArray(payloads.map { (name, bytes) -> storeAttachment(store, name, bytes) })),
        )
        save("mail.json", store)
        countSends(to, sentAt)
        val successes = recipients.count { it.getBoolean("accepted") }
        return JSONObject().put("file_guid", guid).put("sent_folder_row_id", sent.getString("email_id").toLong())
            .put("attachment_count", payloads.size)
            .put(
                "tell",
                JSONObject().put("successes", successes).put("failures", recipients.size - successes).put("retries_queued", 0)
                    .put("all_accepted", successes == recipients.size).put("recipients", JSONArray(recipients)),
            )
    }

    private fun syncOnce(maxDownloads: Int): JSONObject {
        val address = identity()?.getString("address") ?: fail("identity", "identity_missing", "No identity is installed")
        val net = network()
        val servers = JSONArray()
        val waiting = linkedMapOf<String, MutableList<File>>()
        for (id in 0 until EngineNetwork.SERVER_COUNT) {
            val reachable = net.reachable(id)
            servers.put(
                JSONObject().put("raida_id", id).put("attempted", true).put("reachable", reachable)
                    .put("timed_out", false).put("result_code", if (reachable) 0 else 1),
            )
            if (!reachable) continue
            net.mailbox(id, address).listFiles { file -> file.name.endsWith(".json") }.orEmpty().sortedBy { it.name }
                .forEach { waiting.getOrPut(it.name.removeSuffix(".json")) { mutableListOf() } += it }
        }
        val store = mail()
        var downloaded = 0
        for ((_, copies) in waiting) {
            if (downloaded >= maxDownloads) break
            val wire = JSONObject(copies.first().readText())
            val attachments = wire.optJSONArray("attachments") ?: JSONArray()
            addMessage(
                store,
                JSONObject().put("folder", INBOX).put("sender_address", wire.optString("sender_address"))
                    .put("subject", wire.optString("subject")).put("body", wire.optString("body"))
                    .put("is_read", false).put("sent_timestamp", wire.optLong("sent_timestamp")).put("received_timestamp", now())
                    .put(
                        "attachments",
                        JSONArray(List(attachments.length()) { attachments.getJSONObject(it) }.map {
                            storeAttachment(store, it.getString("name"), Base64.getDecoder().decode(it.getString("data")))
                        }),
                    ),
            )
            copies.forEach { it.delete() }
            downloaded++
        }
        save("mail.json", store)
        return JSONObject().put("new_mail_count", waiting.size).put("downloaded_count", downloaded).put("timed_out", false)
            .put("servers", servers)
    }

    // ── Contacts ─────────────────────────────────────────────────────────────

    private fun contacts(): List<JSONObject> =
        load("contacts.json").optJSONArray("contacts")?.let { array -> List(array.length()) { array.getJSONObject(it) } }.orEmpty()

    private fun saveContacts(contacts: List<JSONObject>) = save("contacts.json", JSONObject().put("contacts", JSONArray(contacts)))

    private fun contact(contacts: List<JSONObject>, serialNumber: Long): JSONObject =
        contacts.firstOrNull { it.getLong("serial_number") == serialNumber }
            ?: fail("contacts", "not_found", "No contact $serialNumber")

    private fun addContact(p: JSONObject): JSONObject {
        val serialNumber = p.getLong("serial_number")
        if (serialNumber !in 1..MAX_SERIAL) fail("contacts", "invalid_params", "Serial number out of range")
        val all = contacts()
        if (all.any { it.getLong("serial_number") == serialNumber }) fail("contacts", "contact_exists", "Contact $serialNumber exists")
        val at = now()
        val added = JSONObject().put("serial_number", serialNumber).put("denomination", p.optInt("denomination", 0))
            .put("auto_address", addressFor(serialNumber)).put("is_favorite", false).put("trust_level", p.optInt("trust_level", 0))
            .put("inbox_fee", 0).put("send_count", 0).put("last_sent_at", 0).put("created_at", at).put("updated_at", at)
        listOf("first_name", "last_name", "description", "class_name", "user_notes").forEach { added.put(it, p.optString(it)) }
        saveContacts(all + added)
        return JSONObject().put("serial_number", serialNumber).put("auto_address", added.getString("auto_address"))
    }

    private fun deleteContact(serialNumber: Long): JSONObject {
        val all = contacts()
        val gone = contact(all, serialNumber)
        saveContacts(all.filter { it !== gone })
        return JSONObject().put("serial_number", serialNumber).put("deleted", true)
    }

    private fun favoriteContact(serialNumber: Long, favorite: Boolean): JSONObject {
        val all = contacts()
        contact(all, serialNumber).put("is_favorite", favorite).put("updated_at", now())
        saveContacts(all)
        return JSONObject().put("serial_number", serialNumber).put("is_favorite", favorite)
    }

    private fun countSends(to: List<String>, at: Long) {
        val all = contacts()
        all.filter { it.optString("auto_address") in to }.forEach { it.put("send_count", it.optLong("send_count") + 1).put("last_sent_at", at) }
        saveContacts(all)
    }

    // ── Drafts ───────────────────────────────────────────────────────────────

    private fun listDrafts(limit: Int, offset: Int): JSONObject {
        val drafts = newestFirst(messages(mail()).filter { it.getInt("folder") == DRAFTS })
        val page = drafts.drop(offset).take(limit).map { draft ->
            JSONObject().put("email_id", draft.getString("email_id")).put("subject", draft.optString("subject"))
                .put("body_preview", draft.optString("body").take(PREVIEW_LENGTH))
                .put("last_modified", draft.optLong("sent_timestamp"))
                .put("recipient_count", draft.optString("to").split(',', '\n').count { it.isNotBlank() })
                .put("is_starred", draft.optBoolean("is_starred"))
        }
        return JSONObject().put("drafts", JSONArray(page)).put("count", page.size).put("limit", limit).put("offset", offset)
            .put("total", drafts.size)
    }

    private fun saveDraft(emailId: String?, p: JSONObject): JSONObject {
        val store = mail()
        val draft = if (emailId == null) addMessage(store, JSONObject().put("folder", DRAFTS).put("is_read", true)) else find(store, emailId)
        if (draft.getInt("folder") != DRAFTS) fail("mail", "not_found", "$emailId is not a draft")
        val at = now()
        listOf("subject", "body", "to", "cc").forEach { draft.put(it, p.optString(it)) }
        draft.put("sent_timestamp", at)
        save("mail.json", store)
        val result = JSONObject().put("email_id", draft.getString("email_id"))
        return if (emailId == null) result.put("timestamp", at) else result.put("updated", true)
    }

    private fun deleteDraft(emailId: String): JSONObject {
        if (find(mail(), emailId).getInt("folder") != DRAFTS) fail("mail", "not_found", "$emailId is not a draft")
        return deleteMessage(emailId, permanent = true)
    }

    // ── Identity and wallet ──────────────────────────────────────────────────

    private fun identity(): JSONObject? = load("identity.json").takeIf { it.has("address") }

    private fun identityStatus(): JSONObject {
        val identity = identity() ?: return JSONObject().put("present", false).put("reason", "no_identity")
        val dn = identity.getInt("denomination_code")
        return JSONObject().put("present", true).put("reason", "OK").put("address", identity.getString("address"))
            .put("serial_number", identity.getLong("serial_number")).put("denomination_code", dn)
            .put("denomination", Coin(0, dn).value)
    }

    private fun lockerCode(p: JSONObject): String {
        val code = p.optString("locker_code").trim().uppercase()
        if (!LOCKER_CODE.matches(code)) fail("params", "invalid_params", "Locker codes are letters, digits and dashes")
        return code
    }

    /** The locker's first coin becomes the identity; the rest go to the wallet. */
    private fun installIdentity(code: String): JSONObject {
        if (identity() != null) fail("identity", "identity_present", "An identity is already installed")
        val coins = network().takeLocker(code)?.takeIf { it.isNotEmpty() } ?: fail("identity", "locker_not_found", "No locker $code")
        val id = coins.first()
        save("identity.json", JSONObject().put("address", addressFor(id.sn)).put("serial_number", id.sn).put("denomination_code", id.dn))
        saveWallet(wallet() + coins.drop(1))
        return JSONObject().put("address", addressFor(id.sn)).put("serial_number", id.sn)
    }

    private fun wallet(): List<Coin> =
        load("wallet.json").optJSONArray("coins")?.let { array -> List(array.length()) { Coin.fromJson(array.getJSONObject(it)) } }.orEmpty()

    private fun saveWallet(coins: List<Coin>) = save("wallet.json", JSONObject().put("coins", Coin.toJson(coins)))

    private fun balance(coins: List<Coin>): JSONObject {
        val (fracked, bank) = coins.partition { it.fracked }
        return JSONObject().put("bank_count", bank.size).put("fracked_count", fracked.size)
            .put("bank_value", bank.sumOf { it.value }).put("fracked_value", fracked.sumOf { it.value })
            .put("total_value", coins.sumOf { it.value })
    }

    private fun addFunds(code: String): JSONObject {
        val found = network().takeLocker(code) ?: fail("wallet", "locker_not_found", "No locker $code")
        val held = wallet()
        val added = found.filter { coin -> held.none { it.sn == coin.sn } }
        val coins = held + added
        saveWallet(coins)
        return JSONObject().put("coins_found", found.size).put("coins_added", added.size)
            .put("coins_fracked", added.count { it.fracked }).put("balance", balance(coins))
    }

    /** Moves bank coins worth exactly [amount] CC into a new locker, breaking a larger coin when needed. */
    private fun export(amount: Int): JSONObject {
        if (amount <= 0) fail("wallet", "invalid_params", "The amount must be a positive whole number")
        val net = network()
        val bank = wallet().filter { !it.fracked }.toMutableList()
        val target = amount.toLong() * UNITS_PER_CC
        if (bank.sumOf { units(it) } < target) fail("wallet", "insufficient_funds", "Not enough funds")
        var changeMade = false
        val chosen = mutableListOf<Coin>()
        var remaining = target
        while (remaining > 0) {
            val fit = bank.filter { units(it) <= remaining }.maxByOrNull { units(it) }
            if (fit != null) {
                bank.remove(fit); chosen += fit; remaining -= units(fit)
            } else {
                // Change: the smallest larger coin becomes ten coins of the next lower denomination.
                val big = bank.filter { units(it) > remaining }.minByOrNull { units(it) }!!
                bank.remove(big)
                val used = (wallet().map { it.sn } + bank.map { it.sn }).toMutableSet()
                repeat(10) { bank += Coin(freshSerial(used).also { used += it }, big.dn - 1) }
                changeMade = true
            }
        }
        val code = newLockerCode()
        net.putLocker(code, chosen)
        val left = wallet().filter { it.fracked } + bank
        saveWallet(left)
        return JSONObject().put("locker_code", code).put("value_exported", amount.toLong()).put("coins_exported", chosen.size)
            .put("change_made", changeMade).put("balance", balance(left))
    }

    /** Fracked coins are fixed when most servers can be reached. */
    private fun heal(): JSONObject {
        val net = network()
        val coins = wallet()
        val fracked = coins.count { it.fracked }
        val fixable = (0 until EngineNetwork.SERVER_COUNT).count(net::reachable) > EngineNetwork.SERVER_COUNT / 2
        val healed = if (fixable) coins.map { it.copy(fracked = false) } else coins
        saveWallet(healed)
        val fixed = if (fixable) fracked else 0
        val mail = JSONObject().put("wallet", MAIL_WALLET).put("skipped_empty", coins.isEmpty()).put("steps_completed", fixed)
            .put("timed_out", false)
            .put("counts", JSONObject().put("fracked", JSONObject().put("found", fracked).put("fixed", fixed)))
            .put("final_balance", balance(healed))
        return JSONObject().put("steps_completed", fixed).put("timed_out", false).put("wallets", JSONArray().put(mail))
    }

    private fun units(coin: Coin): Long = Math.round(coin.value * UNITS_PER_CC)

    private fun freshSerial(used: Set<Long>): Long =
        generateSequence { Random.nextLong(1, MAX_SERIAL + 1) }.first { it !in used }

    private fun newLockerCode(): String =
        (1..8).map { LOCKER_ALPHABET[Random.nextInt(LOCKER_ALPHABET.length)] }.joinToString("").chunked(4).joinToString("-")

    companion object {
        private val FOLDERS = listOf("inbox", "sent", "drafts", "trash", "starred", "archive")
        private const val INBOX = 0
        private const val SENT = 1
        private const val DRAFTS = 2
        private const val TRASH = 3
        private const val RECIPIENTS_MAX = 10
        private const val SUBJECT_MAX_BYTES = 255
        private const val BODY_MAX_BYTES = 65_536L
        private const val ATTACHMENTS_MAX_COUNT = 5
        private const val ATTACHMENT_MAX_BYTES = 10L * 1024 * 1024
        private const val PREVIEW_LENGTH = 120
        private const val STORED_LOCALLY = 0
        private const val MAX_SERIAL = 16_777_215L
        private const val UNITS_PER_CC = 100_000_000L
        private const val MAIL_WALLET = "Mail"
        private const val LOCKER_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val LOCKER_CODE = Regex("^[A-Z0-9-]+$")
        private val ADDRESS = Regex("^[0-9]+(\\.[0-9]+)+@bit$")
        private val DANGEROUS_EXTENSIONS = setOf("apk", "exe", "bat", "cmd", "com", "js", "jar", "msi", "ps1", "scr", "sh", "vbs")

        /** A coin's mail address: the three bytes of its serial number in dotted decimal. */
        fun addressFor(serialNumber: Long): String =
            "${(serialNumber shr 16) and 255}.${(serialNumber shr 8) and 255}.${serialNumber and 255}@bit"

        private fun mimeOf(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "txt" -> "text/plain"
            "pdf" -> "application/pdf"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "html", "htm" -> "text/html"
            else -> "application/octet-stream"
        }
    }
}
