package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateFirstName].
 */
internal class MailboxScreensContactsScreenClosure3x1x3x1(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateFirstName(value)
}
