/*
 * Owns the single native Q Mail instance in the process. Construction claims a process-wide flag,
 * creates the native handle and installs the HTTP provider. start must succeed before execute will
 * run. close stops the instance, detaches the provider and destroys the handle, and calling it a
 * second time does nothing. One lock guards all handle access, and a zero handle means closed.
 */
package global.cloudcoin.qmail.native_

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QmailSdk(
    dataDir: File,
    httpProvider: QmailHttpProvider = DefaultQmailHttpProvider(),
) : AutoCloseable {
    private val lock = Any()
    private var handle: Long = 0L
    private var started = false

    companion object {
        private val instanceActive = AtomicBoolean(false)
    }

    init {
        // A second construction while an instance is live fails here, before any native call.
        if (!instanceActive.compareAndSet(false, true)) {
            throw IllegalStateException("Only one QmailSdk instance may exist per process")
        }

        try {
            handle = QmailNative.nativeCreate(dataDir.absolutePath)
            if (handle == 0L) {
                val result = QmailNative.nativeLastCreateResult()
                throw IllegalStateException(
                    "qmail_sdk_create failed: " + QmailNative.resultName(result)
                )
            }
            checkResult("qmail_sdk_set_http_provider", QmailNative.nativeSetHttpProvider(handle, httpProvider))
        } catch (error: Throwable) {
            // Undoes a partial create so that neither the native instance nor the flag outlives
            // the thrown error.
            if (handle != 0L) {
                QmailNative.nativeDestroy(handle)
                handle = 0L
            }
            instanceActive.set(false)
            throw error
        }
    }

    fun start() {
        synchronized(lock) {
            checkOpen()
            checkResult("qmail_sdk_start", QmailNative.nativeStart(handle))
            started = true
        }
    }

    /**
     * Runs on the IO dispatcher because the native call blocks its thread while holding the lock,
     * so concurrent callers are served one at a time.
     */
    suspend fun execute(request: String): String = withContext(Dispatchers.IO) {
        synchronized(lock) {
            checkOpen()
            if (!started) throw IllegalStateException("QmailSdk is not started")
            QmailNative.nativeExecute(handle, request)
                ?: throw IllegalStateException("qmail_sdk_execute failed catastrophically")
        }
    }

    override fun close() {
        synchronized(lock) {
            if (handle == 0L) return

            try {
                if (started) {
                    checkResult("qmail_sdk_stop", QmailNative.nativeStop(handle))
                    started = false
                }
            } finally {
                // This runs even when stop throws, so the handle is always released and a new
                // instance can be built. The stop error still propagates after this block.
                QmailNative.nativeSetHttpProvider(handle, null)
                QmailNative.nativeDestroy(handle)
                handle = 0L
                started = false
                instanceActive.set(false)
            }
        }
    }

    private fun checkOpen() {
        if (handle == 0L) throw IllegalStateException("QmailSdk is closed")
    }

    private fun checkResult(operation: String, code: Int) {
        if (code != 0) {
            throw IllegalStateException(operation + " failed: " + QmailNative.resultName(code))
        }
    }
}
