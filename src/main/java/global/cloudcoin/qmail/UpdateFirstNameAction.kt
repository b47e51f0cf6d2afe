/*
 * Callback object passing each first name edit unchanged to the view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateFirstName].
 */
internal class UpdateFirstNameAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateFirstName(value)
}
