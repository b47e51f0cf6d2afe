package global.cloudcoin.qmail

/** Result of adding a contact: the contact's serial number
    plus its automatically formatted address. */
public data class ContactAddResult(
    val serialNumber: Long,
    val autoAddress: String,
)
