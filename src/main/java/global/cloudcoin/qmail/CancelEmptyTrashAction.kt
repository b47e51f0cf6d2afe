package global.cloudcoin.qmail

/**
 * Bound reference to cancelEmptyTrash on the view model passed in at construction.
 */
internal class CancelEmptyTrashAction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessageListViewModel).cancelEmptyTrash()
    }
}
