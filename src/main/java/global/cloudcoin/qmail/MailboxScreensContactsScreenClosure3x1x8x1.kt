package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.toggleFavorite].
 */
internal class MailboxScreensContactsScreenClosure3x1x8x1(
    private val viewModel: ContactsViewModel,
) : (Contact) -> Unit {
    override fun invoke(contact: Contact) = viewModel.toggleFavorite(contact)
}
