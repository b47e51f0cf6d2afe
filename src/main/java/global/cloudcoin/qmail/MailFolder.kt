/*
 * Mail folders, each with an id, a wire name and a display label, plus lookups back to constants.
 */
package global.cloudcoin.qmail

enum class MailFolder(
    val id: Int,
    val wireName: String,
    val label: String,
) {
    INBOX(0, "inbox", "Inbox"),
    SENT(1, "sent", "Sent"),
    DRAFTS(2, "drafts", "Drafts"),
    TRASH(3, "trash", "Trash"),
    STARRED(4, "starred", "Starred"),
    ARCHIVE(5, "archive", "Archive");

    companion object {
        /**
         * An unknown name throws; matching is exact and case-sensitive.
         */
        fun fromWireName(name: String): MailFolder =
            ordered.firstOrNull { it.wireName == name }
                ?: throw IllegalArgumentException("Unknown folder: $name")

        fun fromId(id: Int): MailFolder =
            ordered.firstOrNull { it.id == id }
                ?: throw IllegalArgumentException("Unknown folder id: $id")

        /**
         * entries keeps declaration order, so ids run 0 through 5.
         */
        val ordered: List<MailFolder> = entries
    }
}
