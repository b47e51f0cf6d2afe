package global.cloudcoin.qmail

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import global.cloudcoin.qmail.enginestub.ShadowQmailNative
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper

/** The engine stand-in's network for one test: a fresh folder named by qmail.network.dir. */
class NetworkRule : ExternalResource() {
    /**
     * Set in before(); every helper below resolves its paths against it.
     */
    lateinit var dir: File

    override fun before() {
        // FileProvider caches each authority's roots for the process; every test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        dir = Files.createTempDirectory("qnet").toFile()
        // A system property is process-wide, so only one test at a time can have its own network.
        System.setProperty("qmail.network.dir", dir.path)
    }

    override fun after() {
        // Closed here, while the main looper still runs, so no request started from the main
        // thread is left holding the client when the host terminates the app.
        repeat(3) {
            onBackground { app().qmailClient.close() }
            repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        }
        onBackground { app().qmailClient.close() }
        // Cleared only after the final close, so no request runs against a folder that is being
        // deleted.
        System.clearProperty("qmail.network.dir")
        dir.deleteRecursively()
    }

    /** Puts a locker holding coins given as serial number to denomination code. */
    fun locker(code: String, vararg coins: Pair<Long, Int>, fracked: Boolean = false) {
        // For example, locker("A", 5L to 1) writes {"coins":[{"sn":5,"dn":1,"fracked":false}]}.
        // The fracked flag applies to every coin, and a locker with the same code is overwritten.
        val json = coins.joinToString(",") { (sn, dn) -> """{"sn":$sn,"dn":$dn,"fracked":$fracked}""" }
        File(dir, "lockers/$code.json").apply { parentFile!!.mkdirs() }.writeText("""{"coins":[$json]}""")
    }

    fun mailbox(server: Int, address: String): File = File(dir, "raida$server/mailboxes/$address")
}

fun app(): QmailApp = ApplicationProvider.getApplicationContext()

fun repo(): MailboxRepository = app().qmailRepository

/**
 * Runs [block] on a background thread while the main looper keeps running: requests that view
 * models started on the main thread hold the client until the main thread takes their answer.
 */
fun <T> onBackground(block: suspend () -> T): T {
    val result = CompletableFuture.supplyAsync { runBlocking { block() } }
    while (!result.isDone) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(2)
    }
    return try {
        result.get()
    } catch (failure: ExecutionException) {
        // Unwrapped so that assertThrows sees the block's own exception, such as an
        // IllegalStateException.
        throw failure.cause ?: failure
    }
}

fun <T> io(block: suspend MailboxRepository.() -> T): T = onBackground { repo().block() }

/** Runs [block] with the engine busy: every request sent meanwhile waits in it until [block] ends. */
fun engineHeld(block: () -> Unit) = synchronized(ShadowQmailNative.lock, block)

/** Within [engineHeld]: waits until a request has reached the engine and waits there. */
fun awaitRequestInEngine() {
    val until = System.currentTimeMillis() + 10_000
    // A thread that is BLOCKED with nativeExecute on its stack is a request waiting for the lock
    // that engineHeld holds.
    while (Thread.getAllStackTraces().none { (thread, stack) -> thread.state == Thread.State.BLOCKED && stack.any { it.methodName == "nativeExecute" } }) {
        check(System.currentTimeMillis() < until) { "no request reached the engine" }
        Thread.sleep(1)
    }
}

/** Lets the main looper run until [done] holds (view models answer on the main thread). */
fun settle(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}

/** Installs an identity from a fresh locker; returns its address. */
fun NetworkRule.installIdentity(sn: Long = 70_000, vararg funds: Pair<Long, Int>): String {
    // The identity coin comes first, so it is the one installed; the funds follow it.
    locker("ID-$sn", sn to 0, *funds)
    return io { identityInstall("ID-$sn") }.address
}

/** Sends a message from the installed identity and downloads it again: it lands in the inbox. */
fun sendToSelfAndSync(address: String, subject: String, attachments: List<StagedAttachment> = emptyList()) {
    io { sendMessage(listOf(address), subject, "Body of $subject", attachments) }
    io { syncOnce(30_000, 25) }
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], letting the main looper and compose run meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }
