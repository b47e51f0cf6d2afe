/*
 * Callback object passing each denomination field edit unchanged to the contacts view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateDenomination].
 */
internal class UpdateDenominationAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateDenomination(value)
}
