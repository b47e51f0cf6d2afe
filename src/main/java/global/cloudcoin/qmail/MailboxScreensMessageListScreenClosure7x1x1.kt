package global.cloudcoin.qmail

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to confirmEmptyTrash; the cast fails if the receiver is not a
 * MessageListViewModel.
 */
internal class MailboxScreensMessageListScreenClosure7x1x1(member: Any?) : FunctionReferenceImpl(0, member, MessageListViewModel::class.java, "confirmEmptyTrash", "confirmEmptyTrash()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MessageListViewModel).confirmEmptyTrash()
    }
}
