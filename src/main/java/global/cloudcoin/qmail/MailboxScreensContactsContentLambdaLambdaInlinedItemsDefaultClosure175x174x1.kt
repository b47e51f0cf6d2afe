package global.cloudcoin.qmail

/**
 * Content-type lambda that always returns null, so every contact item shares one content type.
 */
object MailboxScreensContactsContentLambdaLambdaInlinedItemsDefaultClosure175x174x1 : (Contact) -> Any? {
    override fun invoke(item: Contact): Nothing? = null
}
