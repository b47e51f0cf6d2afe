/*
 * Moves email attachments between app-private storage and other apps. Exports live under
 * filesDir/qmail_exports/<emailId> and compose staging lives under filesDir/qmail_staging. Display
 * names pass through sanitizeFileName before they become file names. boundedCopy writes a stream
 * to disk under a size cap and a 32 MiB free-space reserve. launchAttachmentAction hands an
 * exported file to other apps through a FileProvider content URI.
 */
package global.cloudcoin.qmail

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.util.Locale

const val EXPORT_DIRECTORY: String = "qmail_exports"
const val STAGING_DIRECTORY: String = "qmail_staging"

/** Free space (32 MiB) that must remain after a copy. */
const val COPY_HEADROOM_BYTES: Long = 32L * 1024L * 1024L
const val ATTACHMENT_EXPORT_DEADLINE_MS: Int = 30_000

fun attachmentExportDestination(
    filesDir: File,
    emailId: String,
    attachmentName: String,
): File = File(File(File(filesDir, EXPORT_DIRECTORY), emailId), sanitizeFileName(attachmentName))

/**
 * Throws IllegalStateException if the exported file is gone. getUriForFile needs a FileProvider
 * under the package name plus ".files" whose paths cover the file.
 */
fun launchAttachmentAction(context: Context, action: AttachmentAction) {
    val file = File(action.exported.filePath)
    check(file.isFile) { "Exported file is missing" }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    val mime = safeAttachmentMime(action.exported.attachment.mimeType)
    val intent =
        when (action.type) {
            AttachmentActionType.OPEN -> Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, mime) }
            AttachmentActionType.SHARE ->
                Intent(Intent.ACTION_SEND).apply {
                    type = mime
                    putExtra(Intent.EXTRA_STREAM, uri)
                }
        }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, action.exported.attachment.name))
}


/**
 * Blank or slash-less types fall back to binary, e.g. "text" becomes application/octet-stream.
 */
fun safeAttachmentMime(mimeType: String): String = mimeType.trim().takeIf {
    it.isNotEmpty() && it.contains('/')
} ?: "application/octet-stream"

/**
 * Keeps the last path segment and replaces anything outside ASCII letters, digits and the safe set
 * with '_', e.g. "C:\docs\résumé.pdf" gives "r_sum_.pdf". trimEnd drops a space exposed by the
 * 120-character cut, and blank, "." or ".." results become "attachment".
 */
fun sanitizeFileName(displayName: String): String {
    val base = displayName.replace('\\', '/').substringAfterLast('/')
    val clean = base.map { if (it.isLetterOrDigit() && it.code < 128 || it in SAFE_FILE_CHARACTERS) it else '_' }
        .joinToString("").trim().take(MAX_STAGED_NAME_LENGTH).trimEnd()
    return clean.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "attachment"
}

private val SAFE_FILE_CHARACTERS = setOf(' ', '.', '-', '_', '(', ')')
private const val MAX_STAGED_NAME_LENGTH = 120

fun humanSize(bytes: Long): String {
    if (bytes < 1024) return bytes.toString()
    val units = arrayOf("", "", "", "")
    var value = bytes.toDouble(); var unit = -1
    do { value /= 1024.0; unit++ } while (value >= 1024.0 && unit < units.lastIndex)
    return String.format(Locale.US, "", value, units[unit])
}

fun boundedCopy(input: InputStream, destination: File, maximumBytes: Long, expectedBytes: Long?, availableBytes: Long): Long {
    require(maximumBytes >= 0) { "Attachment limit is invalid" }
    // E.g. 40 MiB available leaves 8 MiB writable; a negative result fails before any file is
    // opened.
    val writableLimit = availableBytes - COPY_HEADROOM_BYTES
    require(writableLimit >= 0) { "Not enough free space (32 MiB must remain)" }
    if (expectedBytes != null) {
        require(expectedBytes >= 0) { "Attachment size is invalid" }
        require(expectedBytes <= maximumBytes) { "Attachment is ${humanSize(expectedBytes)}; limit is ${humanSize(maximumBytes)}" }
        require(expectedBytes <= writableLimit) { "Not enough free space for ${humanSize(expectedBytes)} (32 MiB must remain)" }
    }
    var copied = 0L; val hardCap = minOf(maximumBytes, writableLimit)
    try {
        destination.parentFile?.let { parent -> check(parent.isDirectory || parent.mkdirs()) { "Could not create ${parent.absolutePath}" } }
        destination.outputStream().buffered().use { output ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer); if (read < 0) break
                // Written as a subtraction so copied + read cannot overflow: hardCap 100, copied
                // 96 and read 8 give 96 <= 92, which fails before writing. The message names the
                // smaller limit.
                require(copied <= hardCap - read) {
                    if (maximumBytes <= writableLimit) "Attachment exceeds ${humanSize(maximumBytes)} limit"
                    else "Not enough free space (32 MiB must remain)"
                }
                output.write(buffer, 0, read); copied += read
            }
        }
        return copied
    } catch (error: Throwable) {
        // Any failure, including the size check, deletes the partial file before rethrowing.
        destination.delete(); throw error
    }
}

/**
 * True when the directory was absent or fully removed, false if some entry survived.
 */
fun cleanupStaging(filesDir: File): Boolean =
    File(filesDir, STAGING_DIRECTORY).run { !exists() || deleteRecursively() }
