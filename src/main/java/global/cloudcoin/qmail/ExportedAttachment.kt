/*
 * Immutable value pairing a listed attachment with a file path string.
 */
package global.cloudcoin.qmail

data class ExportedAttachment(
    val attachment: ListedAttachment,
    val filePath: String,
)
