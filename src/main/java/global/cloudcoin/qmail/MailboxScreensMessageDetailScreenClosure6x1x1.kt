package global.cloudcoin.qmail

/**
 * Calls cancelPermanentDelete on the held view model each time it is invoked.
 */
internal class MailboxScreensMessageDetailScreenClosure6x1x1(
    private val viewModel: MessageDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.cancelPermanentDelete()
}
