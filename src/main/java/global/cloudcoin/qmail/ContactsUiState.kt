package global.cloudcoin.qmail

/**
 * The whole state of the Contacts screen.
 *
 *  - [refreshing] / [loading] / [error] belong to loading the contact list.
 *  - [adding] / [addError] belong to the Add form.
 *  - [pendingDeleteSerial] is the serial number of the contact pending
 *    deletion, or null when none is.
 */
internal data class ContactsUiState(
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val contacts: List<Contact> = emptyList(),
    val error: String? = null,
    val serialNumber: String = "",
    val firstName: String = "",
    val lastName: String = "",
    val denomination: String = "",
    val trustLevel: String = "",
    val adding: Boolean = false,
    val addError: String? = null,
    val mutating: Boolean = false,
    val mutateError: String? = null,
    val pendingDeleteSerial: Long? = null,
) {
    /** Add is enabled when nothing is adding or mutating, the serial number
     *  parses, and denomination/trust level are each blank or valid. */
    val canAdd: Boolean
        get() = !adding &&
            !mutating &&
            parseSerialNumberInput(serialNumber) != null &&
            (denomination.isBlank() || parseOptionalDenomination(denomination) != null) &&
            (trustLevel.isBlank() || parseOptionalTrustLevel(trustLevel) != null)
}
