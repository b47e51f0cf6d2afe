/*
 * Wraps MessageDetailViewModel.cancelPermanentDelete as a no-argument callback.
 */
package global.cloudcoin.qmail

internal class CancelPermanentDeleteAction(
    private val viewModel: MessageDetailViewModel
) : () -> Unit {
    override fun invoke() = viewModel.cancelPermanentDelete()
}
