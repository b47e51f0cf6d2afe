/*
 * Callback object passing each trust level field edit unchanged to the contacts view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateTrustLevel].
 */
internal class UpdateTrustLevelAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateTrustLevel(value)
}
