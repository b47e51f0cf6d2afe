package global.cloudcoin.qmail

/** Result of deleting a contact: the serial number and whether
    the contact was deleted. */
public data class ContactDeleteResult(
    val serialNumber: Long,
    val deleted: Boolean,
)
