package global.cloudcoin.qmail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to cancelEmptyTrash on the view model passed in at construction.
 */
internal class MailboxScreensMessageListScreenClosure8x1x1(member: Any?) : FunctionReferenceImpl(0, member, MessageListViewModel::class.java, "cancelEmptyTrash", "cancelEmptyTrash()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MessageListViewModel).cancelEmptyTrash()
    }
}
