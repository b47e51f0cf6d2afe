package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateTrustLevel].
 */
internal class MailboxScreensContactsScreenClosure3x1x6x1(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateTrustLevel(value)
}
