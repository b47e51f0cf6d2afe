package global.cloudcoin.qmail

/**
 * Click handler for one folder row, passing that row's folder to the caller.
 */
internal class MailboxScreensFolderListScreenClosure3x1x2x1x3x1x1(
    private val onFolderClick: (MailFolder) -> Unit,
    private val count: FolderCount,
) : () -> Unit {
    override fun invoke() = onFolderClick(count.folder)
}
