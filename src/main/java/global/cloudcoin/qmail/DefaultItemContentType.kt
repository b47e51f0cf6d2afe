package global.cloudcoin.qmail

// Default content type for list items: every item maps to null.
object DefaultItemContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
