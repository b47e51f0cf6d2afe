package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateSerialNumber].
 */
internal class MailboxScreensContactsScreenClosure3x1x2x1(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateSerialNumber(value)
}
