/*
 * Callback object passing each serial number field edit unchanged to the contacts view model.
 */
package global.cloudcoin.qmail

/**
 * Forwards to [ContactsViewModel.updateSerialNumber].
 */
internal class UpdateSerialNumberAction(
    private val viewModel: ContactsViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateSerialNumber(value)
}
