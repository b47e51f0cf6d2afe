package global.cloudcoin.qmail

// Default content type for list items: every item maps to null.
object MailboxScreensFolderListScreenInvokeLambdaLambdaInlinedItemsDefaultClosure3x1x8x7x1 : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
