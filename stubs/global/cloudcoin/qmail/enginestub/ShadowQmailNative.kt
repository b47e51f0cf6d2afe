/*
 * Stand-in for the native engine library (libqmailjni) that global.cloudcoin.qmail.native_.QmailNative
 * loads: a Robolectric shadow that answers its external functions with the working engine in
 * QmailEngine.kt. Registered for the app and every test in src/test/resources/robolectric.properties;
 * with it registered, System.loadLibrary("qmailjni") is a no-op.
 */
package global.cloudcoin.qmail.enginestub

import global.cloudcoin.qmail.native_.QmailHttpProvider
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "global.cloudcoin.qmail.native_.QmailNative", isInAndroidSdk = false)
class ShadowQmailNative {
    @Implementation fun nativeAbiVersion(): Int = ABI_VERSION

    @Implementation fun nativeCreate(dataDir: String): Long = synchronized(lock) {
        lastCreateResult = when {
            engine != null -> INSTANCE_EXISTS
            dataDir.isBlank() -> INVALID_ARGUMENT
            !File(dataDir).let { it.isDirectory || it.mkdirs() } -> STORAGE_ERROR
            else -> OK
        }
        if (lastCreateResult != OK) return 0L
        engine = QmailEngine(File(dataDir))
        liveHandle = nextHandle++
        liveHandle
    }

    @Implementation fun nativeLastCreateResult(): Int = lastCreateResult

    @Implementation fun nativeSetHttpProvider(handle: Long, provider: QmailHttpProvider?): Int =
        withEngine(handle) { it.httpProvider = provider; OK }

    @Implementation fun nativeStart(handle: Long): Int =
        withEngine(handle) { if (it.started) ALREADY_STARTED else { it.started = true; OK } }

    @Implementation fun nativeStop(handle: Long): Int =
        withEngine(handle) { if (!it.started) NOT_STARTED else { it.started = false; OK } }

    /** Null (the catastrophic failure) only for a handle that is not a live instance. */
    @Implementation fun nativeExecute(handle: Long, requestJson: String): String? = synchronized(lock) {
        val current = engine.takeIf { handle == liveHandle } ?: return null
        current.execute(requestJson)
    }

    @Implementation fun nativeDestroy(handle: Long) = synchronized(lock) {
        if (handle == liveHandle) {
            engine = null
            liveHandle = 0L
        }
    }

    private fun withEngine(handle: Long, block: (QmailEngine) -> Int): Int = synchronized(lock) {
        val current = engine.takeIf { handle != 0L && handle == liveHandle } ?: return INVALID_ARGUMENT
        block(current)
    }

    companion object {
        const val ABI_VERSION = 1
        private const val OK = 0
        private const val INVALID_ARGUMENT = 1
        private const val INSTANCE_EXISTS = 2
        private const val ALREADY_STARTED = 3
        private const val NOT_STARTED = 4
        private const val STORAGE_ERROR = 5

        // One engine instance per process, as the native library allows. Tests hold the lock to
        // keep the requests sent meanwhile waiting in the engine.
        internal val lock = Any()
        private var engine: QmailEngine? = null
        private var liveHandle = 0L
        private var nextHandle = 1L
        private var lastCreateResult = OK
    }
}
