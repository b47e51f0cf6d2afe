/*
 * Adapts ContactsViewModel.addContact into a plain no-argument callback for the add button.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.addContact].
 */
internal class AddContactAction(
    private val viewModel: ContactsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.addContact()
}
