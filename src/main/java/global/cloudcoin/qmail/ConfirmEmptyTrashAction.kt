package global.cloudcoin.qmail

/**
 * Bound reference to confirmEmptyTrash on the view model passed in at construction.
 */
internal class ConfirmEmptyTrashAction(private val viewModel: MessageListViewModel) : () -> Unit {
    /**
     * Takes no arguments, so a confirm button can take it as its onClick.
     */
    override fun invoke() {
        viewModel.confirmEmptyTrash()
    }
}
