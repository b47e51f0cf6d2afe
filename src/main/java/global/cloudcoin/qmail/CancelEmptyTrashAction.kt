/*
 * Wraps MessageListViewModel.cancelEmptyTrash as a no-argument callback.
 */
package global.cloudcoin.qmail

internal class CancelEmptyTrashAction(private val viewModel: MessageListViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEmptyTrash()
    }
}
