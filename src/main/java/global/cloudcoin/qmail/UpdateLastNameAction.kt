/*
 * Callback object passing each last name edit unchanged to the view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateLastName].
 */
internal class UpdateLastNameAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateLastName(value)
}
