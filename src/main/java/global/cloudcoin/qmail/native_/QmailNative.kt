/*
 * Binds Kotlin to the native qmailjni library. The library loads once, when this object is first
 * used. After that, each call goes straight to native code using the numeric handle that
 * nativeCreate returns.
 */
package global.cloudcoin.qmail.native_

/**
 * Thin JNI wrapper for the Q Mail C ABI.
 */
internal object QmailNative {
    init {
        System.loadLibrary("qmailjni")
    }

    external fun nativeAbiVersion(): Int
    external fun nativeCreate(dataDir: String): Long
    external fun nativeStart(handle: Long): Int
    external fun nativeStop(handle: Long): Int
    external fun nativeExecute(handle: Long, requestJson: String): String?
    external fun nativeSetHttpProvider(handle: Long, provider: QmailHttpProvider?): Int
    external fun nativeDestroy(handle: Long)
    external fun nativeLastCreateResult(): Int

    /** Internal debug/test seam, not part of the public SDK API. */
    internal fun testHttpGet(url: String, nativeThread: Boolean): ByteArray? =
        nativeTestHttpGetRaw(url, nativeThread)

    private external fun nativeTestHttpGetRaw(url: String, nativeThread: Boolean): ByteArray?

    internal fun resultName(result: Int): String = when (result) {
        // Turns native result codes into names for exception messages. A code that is not listed,
        // such as 9, becomes QMAIL_SDK_UNKNOWN_ERROR_9.
        0 -> "QMAIL_SDK_OK"
        1 -> "QMAIL_SDK_INVALID_ARGUMENT"
        2 -> "QMAIL_SDK_INSTANCE_EXISTS"
        3 -> "QMAIL_SDK_ALREADY_STARTED"
        4 -> "QMAIL_SDK_NOT_STARTED"
        5 -> "QMAIL_SDK_STORAGE_ERROR"
        else -> "QMAIL_SDK_UNKNOWN_ERROR_" + result
    }
}
