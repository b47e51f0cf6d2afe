/*
 * Callback object; each contact it receives is passed unchanged to the contacts view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.toggleFavorite].
 */
internal class ToggleFavoriteAction(
    private val viewModel: ContactsViewModel,
) : (Contact) -> Unit {
    override fun invoke(contact: Contact) = viewModel.toggleFavorite(contact)
}
