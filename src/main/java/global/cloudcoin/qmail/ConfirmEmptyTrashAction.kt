package global.cloudcoin.qmail

/**
 * Bound reference to confirmEmptyTrash; the cast fails if the receiver is not a
 * MessageListViewModel.
 */
internal class ConfirmEmptyTrashAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessageListViewModel).confirmEmptyTrash()
    }
}
