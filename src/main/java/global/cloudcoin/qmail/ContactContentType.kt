/*
 * Content-type function for contact list items that maps every contact to null.
 */
package global.cloudcoin.qmail

object ContactContentType : (Contact) -> Any? {
    override fun invoke(item: Contact): Nothing? = null
}
