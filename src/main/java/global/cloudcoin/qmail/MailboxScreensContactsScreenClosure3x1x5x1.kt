package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateDenomination].
 */
internal class MailboxScreensContactsScreenClosure3x1x5x1(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateDenomination(value)
}
