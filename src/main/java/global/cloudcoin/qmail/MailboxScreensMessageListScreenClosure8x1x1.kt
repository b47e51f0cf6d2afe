package global.cloudcoin.qmail

/**
 * Bound reference to cancelEmptyTrash on the view model passed in at construction.
 */
internal class MailboxScreensMessageListScreenClosure8x1x1(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as MessageListViewModel).cancelEmptyTrash()
    }
}
