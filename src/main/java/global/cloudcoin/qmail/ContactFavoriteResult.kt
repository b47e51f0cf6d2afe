package global.cloudcoin.qmail

/** Result of changing a contact's favorite flag. Carries the **new**
    favorite state. */
public data class ContactFavoriteResult(
    val serialNumber: Long,
    val isFavorite: Boolean,
)
