/*
 * Attachment metadata, including size in bytes and a dangerous flag.
 */
package global.cloudcoin.qmail

data class ListedAttachment(
    val id: Long,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val storageMode: Int,
    val dangerous: Boolean,
)
