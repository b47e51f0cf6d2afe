package global.cloudcoin.qmail

/**
 * Edits of the To field, forwarded to the view model.
 */
internal class MailboxScreensComposeScreenClosure4x1x1x5x1(
    private val viewModel: ComposeViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateTo(value)
}
