/*
 * Ensures the destination's parent directory exists, throwing IllegalStateException otherwise,
 * then deletes any existing file. Returns false when nothing was deleted, such as when no prior
 * file existed.
 */
package global.cloudcoin.qmail

import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class PrepareExportDestination(
    private val destination: File,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        val directory = destination.parentFile
        check(directory != null && (directory.isDirectory || directory.mkdirs())) {
            "Could not create ${directory?.absolutePath}"
        }
        return destination.delete()
    }
}
