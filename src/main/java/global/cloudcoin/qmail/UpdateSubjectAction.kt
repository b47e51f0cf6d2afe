package global.cloudcoin.qmail

/**
 * Edits of the subject field, forwarded to the view model.
 */
internal class UpdateSubjectAction(
    private val viewModel: ComposeViewModel,
) : (String) -> Unit {
    /**
     * Forwarded unchanged. The byte count under the field is read from the state's subject.
     */
    override fun invoke(value: String) = viewModel.updateSubject(value)
}
