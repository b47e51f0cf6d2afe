package global.cloudcoin.qmail

/**
 * Binds one contact to the favorite toggle, so the row's click handler needs no arguments.
 */
internal class MailboxScreensContactsContentClosure1x1x4x1x1(
    private val onToggleFavorite: (Contact) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact)
    }
}
