/*
 * Binds one contact to a delete callback, giving a no-argument click handler.
 */
package global.cloudcoin.qmail

internal class ContactDeleteClickAction(
    private val onDelete: (Contact) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onDelete(contact)
    }
}
