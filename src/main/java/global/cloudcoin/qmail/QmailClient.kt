/*
 * Runs JSON requests against one QmailSdk, which is opened on first use in a "qmail" folder under
 * the app's files dir. Every request and close takes the same mutex, so calls never overlap and
 * startup cannot race shutdown. Close drops the instance, so the next request starts a fresh one.
 */
package global.cloudcoin.qmail

import android.app.Application
import global.cloudcoin.qmail.native_.QmailSdk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Serializes all requests to a lazily started SDK that lives in the app's "qmail" data dir. */
class QmailClient(application: Application) {
    private val dataDir = File(application.filesDir, "qmail")
    private val mutex = Mutex()
    /**
     * Null before the first request and after close; it is only read or written while the mutex is
     * held.
     */
    private var sdk: QmailSdk? = null

    suspend fun execute(operation: String, params: JSONObject = JSONObject()): String =
        executeRaw(qmailRequest(operation, params))

    suspend fun syncOnce(deadlineMs: Int, maxDownloads: Int): String =
        execute(
            "qmail.sync.once",
            JSONObject().put("deadline_ms", deadlineMs).put("max_downloads", maxDownloads)
        )

    suspend fun executeRaw(request: String): String = mutex.withLock { startedSdk().execute(request) }

    suspend fun close() = mutex.withLock {
        withContext(Dispatchers.IO) { sdk?.close(); sdk = null }
    }

    fun closeBlocking() = runBlocking { close() }

    private suspend fun startedSdk(): QmailSdk {
        sdk?.let { return it }
        val opened = withContext(Dispatchers.IO) {
            if (!dataDir.isDirectory && !dataDir.mkdirs()) error("Could not create ${dataDir.absolutePath}")
            QmailSdk(dataDir).also {
                // If start throws, the half-opened SDK is closed and nothing is stored, so the
                // next call retries from scratch.
                try { it.start() } catch (e: Throwable) { it.close(); throw e }
            }
        }
        sdk = opened
        return opened
    }
}
