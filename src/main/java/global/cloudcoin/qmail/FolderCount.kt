/*
 * Holds a folder's total and unread counts; name reads the folder's wireName.
 */
package global.cloudcoin.qmail

data class FolderCount(
    val folder: MailFolder,
    val total: Long,
    val unread: Long,
) {
    val name: String get() = folder.wireName
}
