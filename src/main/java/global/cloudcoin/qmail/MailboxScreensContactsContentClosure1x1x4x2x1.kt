package global.cloudcoin.qmail

/**
 * Binds one contact to the delete callback, so the row's click handler needs no arguments.
 */
internal class MailboxScreensContactsContentClosure1x1x4x2x1(
    private val onDelete: (Contact) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onDelete(contact)
    }
}
