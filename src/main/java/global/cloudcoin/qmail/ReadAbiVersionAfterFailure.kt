/*
 * Same native ABI version query as ReadAbiVersion, with no error handling of its own.
 */
package global.cloudcoin.qmail

import global.cloudcoin.qmail.native_.QmailNative
import kotlinx.coroutines.CoroutineScope

internal class ReadAbiVersionAfterFailure : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int = QmailNative.nativeAbiVersion()
}
