/*
 * Click handler that passes one row's folder to the folder-click callback.
 */
package global.cloudcoin.qmail

internal class FolderClickAction(
    private val onFolderClick: (MailFolder) -> Unit,
    private val count: FolderCount,
) : () -> Unit {
    override fun invoke() = onFolderClick(count.folder)
}
