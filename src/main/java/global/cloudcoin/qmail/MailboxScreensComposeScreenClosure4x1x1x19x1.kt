package global.cloudcoin.qmail

/**
 * The Send button.
 */
internal class MailboxScreensComposeScreenClosure4x1x1x19x1(
    private val viewModel: ComposeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.sendMessage()
}
