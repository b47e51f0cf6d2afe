package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateLastName].
 */
internal class MailboxScreensContactsScreenClosure3x1x4x1(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateLastName(value)
}
