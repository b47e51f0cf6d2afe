/*
 * Copies a user-picked content URI into a per-compose-session directory under the staging tree.
 * The provider's display name and declared size come from one metadata query. The name is
 * sanitized and made unique within the session, and boundedCopy enforces the size cap and
 * free-space reserve. deleteStagedAttachments removes the listed files and then the directory that
 * composeSessionDirectory resolves for the session id.
 */
package global.cloudcoin.qmail

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.provider.OpenableColumns
import java.io.File
import java.util.UUID

fun stageAttachmentUri(
    context: Context,
    uri: Uri,
    sessionDirectory: File,
    maximumBytes: Long,
): StagedAttachment {
    val resolver = context.contentResolver
    var requestedName = "attachment"
    var declaredSize: Long? = null
    // A null cursor or missing columns leave the name "attachment" and the size unknown.
    resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) requestedName = cursor.getString(nameIndex)
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    // Negative sizes count as unknown, so only the running copy check applies.
                    declaredSize = cursor.getLong(sizeIndex).takeIf { it >= 0 }
                }
            }
        }
    val storedName = uniqueStagedName(sessionDirectory, sanitizeFileName(requestedName))
    val destination = File(sessionDirectory, storedName)
    // Free space is measured on the volume holding filesDir.
    val available = StatFs(context.filesDir.absolutePath).availableBytes
    val copied = resolver.openInputStream(uri)?.use { input ->
        boundedCopy(input, destination, maximumBytes, declaredSize, available)
    } ?: throw IllegalArgumentException("Could not open $requestedName")
    return StagedAttachment(UUID.randomUUID().toString(), storedName, copied, destination.absolutePath)
}

fun deleteStagedAttachments(filesDir: File, sessionId: String?, attachments: List<StagedAttachment>) {
    attachments.forEach { File(it.path).delete() }
    sessionId?.let { File(File(filesDir, STAGING_DIRECTORY), it).deleteRecursively() }
}

fun composeSessionDirectory(filesDir: File, sessionId: String): File =
    File(File(filesDir, STAGING_DIRECTORY), sessionId)

/**
 * Appends a counter before the last extension: "report.pdf" becomes "report_2.pdf", "report_3.pdf"
 * and so on. A leading dot such as ".bashrc" counts as stem, giving ".bashrc_2".
 */
private fun uniqueStagedName(directory: File, requested: String): String {
    if (!File(directory, requested).exists()) return requested
    val dot = requested.lastIndexOf('.')
    val stem = if (dot > 0) requested.substring(0, dot) else requested
    val suffix = if (dot > 0) requested.substring(dot) else ""
    var counter = 2
    while (File(directory, "${stem}_$counter$suffix").exists()) counter += 1
    return "${stem}_$counter$suffix"
}
