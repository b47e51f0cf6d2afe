/*
 * Binds one contact to the favorite-toggle callback, giving a no-argument click handler.
 */
package global.cloudcoin.qmail

internal class ContactFavoriteClickAction(
    private val onToggleFavorite: (Contact) -> Unit,
    private val contact: Contact,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(contact)
    }
}
