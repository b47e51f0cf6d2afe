package global.cloudcoin.qmail

/**
 * Edits of the body field, forwarded to the view model.
 */
internal class UpdateBodyAction(
    private val viewModel: ComposeViewModel,
) : (String) -> Unit {
    /**
     * The value reaches updateBody unchanged. No trimming or length check happens here.
     */
    override fun invoke(value: String) = viewModel.updateBody(value)
}
