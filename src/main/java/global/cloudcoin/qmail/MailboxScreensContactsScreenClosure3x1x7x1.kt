package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.addContact].
 */
internal class MailboxScreensContactsScreenClosure3x1x7x1(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.addContact()
}
