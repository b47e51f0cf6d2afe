/*
 * Suspend function object returning the native library's ABI version; any exception propagates to
 * the caller.
 */
package global.cloudcoin.qmail

import global.cloudcoin.qmail.native_.QmailNative
import kotlinx.coroutines.CoroutineScope

internal class ReadAbiVersion : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = QmailNative.nativeAbiVersion()
}
