package global.cloudcoin.qmail

data class Contact(
    val serialNumber: Long,
    val denomination: Int,
    val firstName: String,
    val lastName: String,
    val autoAddress: String,
    val description: String,
    val className: String,
    val userNotes: String,
    val isFavorite: Boolean,
    val trustLevel: Int,
    val inboxFee: Long,
    val sendCount: Long,
    val lastSentAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /** Display label that falls back to the serial number when no name is set. */
    val displayName: String
        get() = listOf(firstName, lastName).map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty {
            "SN $serialNumber"
        }
}
