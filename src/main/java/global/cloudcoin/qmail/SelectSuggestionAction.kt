package global.cloudcoin.qmail

/**
 * A tapped contact suggestion, inserted into the To field.
 */
internal class SelectSuggestionAction(
    private val viewModel: ComposeViewModel,
) : (Contact) -> Unit {
    /**
     * All handling, including the change to the To field, happens in selectContactSuggestion.
     */
    override fun invoke(contact: Contact) = viewModel.selectContactSuggestion(contact)
}
