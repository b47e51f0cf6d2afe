/*
 * Zero-argument callback; each call runs the view model's sendMessage.
 */
package global.cloudcoin.qmail

/**
 * The Send button.
 */
internal class SendMessageAction(
    private val viewModel: ComposeViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.sendMessage()
}
