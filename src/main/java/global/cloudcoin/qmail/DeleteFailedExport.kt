package global.cloudcoin.qmail

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

// Deletes the attachment file, if one was created; null when there is none.
internal class DeleteFailedExport(
    private val destination: AtomicReference<File?>
) : suspend (CoroutineScope) -> Boolean? {

    /**
     * Reads the reference at call time, so a file set after this closure was built is still
     * deleted; returns null when unset, else whether the delete succeeded.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean? {
        // File.delete returns false, rather than throwing, when the file is absent or cannot be
        // removed.
        return destination.get()?.delete()
    }
}
