package global.cloudcoin.qmail

/**
 * Edits of the To field, forwarded to the view model.
 */
internal class UpdateToAction(
    private val viewModel: ComposeViewModel,
) : (String) -> Unit {
    /**
     * Forwarded unchanged. The recipient count under the field is read from state, not computed
     * here.
     */
    override fun invoke(value: String) = viewModel.updateTo(value)
}
